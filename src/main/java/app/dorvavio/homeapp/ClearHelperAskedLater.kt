package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the "asked" flag a minute after it was set. */
internal suspend fun clearHelperAskedLater(asked: MutableState<Boolean>) {
    // Only a set flag starts the wait; an unset flag returns at once without delay.
    if (helperScreenAsked(asked)) {
        delay(60_000)
        setHelperScreenAsked(asked, false)
    }
}

private fun helperScreenAsked(asked: MutableState<Boolean>): Boolean = asked.value

private fun setHelperScreenAsked(asked: MutableState<Boolean>, v: Boolean) { asked.value = v }
