package app.dorvavio.homeapp

import app.dorvavio.home.HomeConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun askBoxSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    questionDelegate: androidx.compose.runtime.MutableState<String>,
    jobDelegate: androidx.compose.runtime.MutableState<Job?>,
    home: Boolean,
    corpus: List<DocSection>,
    askedDelegate: androidx.compose.runtime.MutableState<String>,
    wordedDelegate: androidx.compose.runtime.MutableState<String?>,
    ranDelegate: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    thinkingDelegate: androidx.compose.runtime.MutableState<Boolean>,
    cacheDelegate: androidx.compose.runtime.MutableState<Pair<Long, Found>?>,
    look: suspend () -> Found,
    answerDelegate: androidx.compose.runtime.MutableState<AskAnswer?>,
    config: HomeConfig
) {
    val q = askBoxLambda3(questionDelegate).trim()
    if (q.isEmpty()) return
    askBoxLambda21(jobDelegate)?.cancel()
    askBoxLambda22(jobDelegate, scope.launch {
        askBoxLambda7(askedDelegate, q)
        askBoxLambda13(wordedDelegate, null)
        askBoxLambda19(ranDelegate, null)
        askBoxLambda16(thinkingDelegate, false)
        val cached = askBoxLambda24(cacheDelegate)
        // A looked-up Found is reused for one minute; otherwise look again and fall back to a default.
        val found = if (cached != null && System.currentTimeMillis() - cached.first < 60_000) cached.second
        else runCatching { look() }.getOrElse { Found(home, "Chief") }.also {
            askBoxLambda25(cacheDelegate, System.currentTimeMillis() to it)
        }
        val a = Ask.answer(q, corpus, found)
        askBoxLambda10(answerDelegate, a)
        // Only an answer with passages gets worded; that step gives up after 90 seconds.
        if (a.passages.isNotEmpty()) {
            askBoxLambda16(thinkingDelegate, true)
            val worded = kotlinx.coroutines.withTimeoutOrNull(90_000L) { askBoxSubmitReply(config, q, a, home) }
            askBoxLambda13(wordedDelegate, worded)
            askBoxLambda16(thinkingDelegate, false)
        }
    })
}
