package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState

/** Runs [work] and leaves the failure message, if any, in [problem]. Returns the result. */
suspend fun licenceRun(work: () -> Unit, problem: MutableState<String?>): Result<Unit> {
    // runCatching also catches the failure of work, so the caller decides what to do from the
    // returned Result.
    val result = runCatching { work() }
    // A failure with no message leaves null here, the same as no problem; success leaves the
    // previous value untouched.
    result.onFailure { problem.value = it.message }
    return result
}
