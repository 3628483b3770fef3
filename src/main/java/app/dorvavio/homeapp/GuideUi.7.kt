package app.dorvavio.homeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Facts
import app.dorvavio.home.HomeConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The buttons under a stock take: run it again, or copy its results as text.
 */
@Composable
private fun stockTakeButtons(
    looking: Boolean,
    found: Found?,
    checks: List<CheckFinding?>?,
    others: List<Pair<Machine, List<CheckFinding?>?>>,
    round: MutableState<Int>,
) {
    // While a stock take is running no buttons are shown, so a second round can't be asked for on
    // top of one already in progress.
    if (looking) return
    SmallButton("Take stock again") {
        // Each press adds one, so every press leaves the round at a value it has not held before,
        // even on repeated presses.
        setRound(round, roundValue(round) + 1)
    }
    CopyButton {
        // The copy text is built when the button is pressed, so it holds the findings shown at
        // that moment. With nothing found yet, thisMachine falls back to empty, and each other
        // machine is reduced to its name and findings.
        StockTake.text(
            found?.thisMachine.orEmpty(),
            checks,
            others.map { (m, c) -> m.name to c },
        )
    }
}

// Accessors for the welcome screen's state.
private fun welcomeRanValue(ran: MutableState<Pair<Int, String>?>): Pair<Int, String>? = ran.value

fun setWelcomeRan(ran: MutableState<Pair<Int, String>?>, v: Pair<Int, String>?) {
    ran.value = v
}

private fun stepValue(step: MutableState<Int>): Int = step.value

private fun setStep(step: MutableState<Int>, v: Int) {
    step.value = v
}

fun roundValue(round: MutableState<Int>): Int = round.value

private fun setRound(round: MutableState<Int>, v: Int) {
    round.value = v
}

private fun tickValue(tick: MutableState<Int>): Int = tick.value

private fun setTick(tick: MutableState<Int>, v: Int) {
    tick.value = v
}

private fun foundValue(found: State<Found?>): Found? = found.value

private fun factsValue(facts: State<Facts?>): Facts? = facts.value

// The ask box's question text.
private fun onQuestionChanged(question: MutableState<String>, v: String) {
    setQuestion(question, v)
}

private fun questionValue(question: MutableState<String>): String = question.value

private fun setQuestion(question: MutableState<String>, v: String) {
    question.value = v
}

private fun askedValue(asked: MutableState<String>): String = asked.value

private fun setAsked(asked: MutableState<String>, v: String) {
    asked.value = v
}

private fun answerValue(answer: MutableState<AskAnswer?>): AskAnswer? = answer.value

private fun setAnswer(answer: MutableState<AskAnswer?>, v: AskAnswer?) {
    answer.value = v
}

// The worded form of the answer. Null = not worded yet, so the answer's
// own text shows instead.
private fun wordedValue(worded: MutableState<String?>): String? = worded.value

private fun setWorded(worded: MutableState<String?>, v: String?) {
    worded.value = v
}

private fun thinkingValue(thinking: MutableState<Boolean>): Boolean = thinking.value

private fun setThinking(thinking: MutableState<Boolean>, v: Boolean) {
    thinking.value = v
}

// A recipe button just ran: Pair(ask, outcome). outcome reads
// "Running…" while the recipe is in flight.
private fun askRanValue(ran: MutableState<Pair<String, String>?>): Pair<String, String>? = ran.value

fun setAskRan(ran: MutableState<Pair<String, String>?>, v: Pair<String, String>?) {
    ran.value = v
}

// The in-flight ask request.
private fun askJobValue(job: MutableState<Job?>): Job? = job.value

private fun setAskJob(job: MutableState<Job?>, v: Job?) {
    job.value = v
}

// The last ask's home read, paired with its timestamp.
private fun askCacheValue(cache: MutableState<Pair<Long, Found>?>): Pair<Long, Found>? = cache.value

private fun setAskCache(cache: MutableState<Pair<Long, Found>?>, v: Pair<Long, Found>?) {
    cache.value = v
}

private fun citeOf(section: DocSection): CharSequence = section.cite

// Recipe actions run in the background and show their progress; any other
// action is handed to onAction.
private fun onActionClick(
    act: AskAction,
    scope: CoroutineScope,
    onAction: (AskAction) -> Unit,
    ran: MutableState<Pair<String, String>?>,
    config: HomeConfig,
) {
    if (act is AskAction.RunRecipe) {
        // The outcome is set before the coroutine starts, so "Running…" shows at once rather than
        // after runRecipe begins.
        setAskRan(ran, act.ask to "Running\u2026")
        // This job is not stored in the ask job state, so it is separate from the in-flight ask
        // request.
        scope.launch {
            runRecipe(config, act, ran)
        }
    } else {
        // Any action that is not a recipe is passed straight on and never touches the ran state.
        onAction(act)
    }
}

@Composable
private fun RowScope.actionLabel(act: AskAction) {
    Text(act.label)
}

@Composable
private fun runOutput(out: String) {
    Text(out, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}

@Composable
private fun answerText(a: AskAnswer, worded: MutableState<String?>) {
    // The worded form wins whenever it is set; until then the answer's own text shows.
    Text(wordedValue(worded) ?: a.text)
}

// Question and answer, one per line, for copying.
private fun answerCopyText(a: AskAnswer, asked: MutableState<String>, worded: MutableState<String?>): String =
    askedValue(asked) + "\n" + (wordedValue(worded) ?: a.text)
