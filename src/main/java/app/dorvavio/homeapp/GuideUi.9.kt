package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.HomeConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun AskBox(
    config: HomeConfig,
    home: Boolean,
    look: (String) -> List<DocSection>,
    onAction: (AskAction) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The corpus is read once per composition lifetime and reused for every question.
    val corpus = remember { DocCorpus.sections }
    var question by remember { mutableStateOf("") }
    var job by remember { mutableStateOf<Job?>(null) }
    var asked by remember { mutableStateOf("") }
    var worded by remember { mutableStateOf<String?>(null) }   // model's distillation
    var ran by remember { mutableStateOf<Pair<String, String>?>(null) }
    var thinking by remember { mutableStateOf(false) }
    var cache by remember { mutableStateOf<Map<String, AskAnswer>>(emptyMap()) }
    var answer by remember { mutableStateOf<AskAnswer?>(null) }
    val focus = remember { FocusRequester() }

    // Answers the question from the passages, then lets the model word it
    // unless the answer carries actions.
    fun submit() {
        val q = question.trim()
        if (q.isEmpty()) return
        // Cancelling the previous job stops a slow wording for an earlier question from landing in
        // worded after the new question is shown.
        job?.cancel()
        asked = q
        // Clearing the old wording and command output keeps them from appearing under the new
        // question.
        worded = null
        ran = null
        // Answers are cached by the trimmed question, so asking the same thing again reuses the
        // found answer without rerunning AskQuery.ask. The wording step still runs again, because
        // worded was just cleared.
        val found = cache[q] ?: AskQuery.ask(q, corpus, look, home).also { cache = cache + (q to it) }
        answer = found
        // An answer with actions keeps its verbatim text and is never sent for wording, so no job
        // is started and thinking stays false.
        if (found.actions.isNotEmpty()) return
        job = scope.launch {
            thinking = true
            try {
                worded = AskQuery.word(config, q, found)
            } finally {
                thinking = false
            }
        }
    }

    AskSurface {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = question,
                onValueChange = { value -> question = value },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    // Enter asks.
                    .onPreviewKeyEvent(remember(scope, look, home, corpus, config) {
                        { event ->
                            if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
                                submit()
                                // Consuming Enter keeps the single-line field from handling the
                                // key itself after the question has been submitted.
                                true
                            } else {
                                false
                            }
                        }
                    }),
                textStyle = TextStyle(fontSize = 14.sp),
                placeholder = { Text("Ask about your home's settings…") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = p.raise,
                    unfocusedContainerColor = p.raise,
                    focusedBorderColor = p.accent,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            // The button is hidden for blank input. submit also ignores blank input, so Enter on
            // an empty field does nothing.
            if (question.isNotBlank()) {
                PrimaryButton("Ask") { submit() }
            }
        }

        // Nothing below the input row is drawn until the first answer exists, and Clear returns to
        // that state.
        val a = answer ?: return@AskSurface
        Text(asked, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        SelectionContainer {   // the answer is copyable
            // The answer: the model's few sentences once they land, or the
            // verbatim passage while it is still thinking.
            Text(worded ?: a.text, fontSize = 13.sp)
        }
        // Provenance under the answer: the model's distillation and the
        // passages it was made from, or the plain sources.
        when {
            // The order matters: while the model is working, the thinking hint wins over the
            // provenance lines, even if an earlier wording exists.
            thinking -> Hint("Asking ${config.model} to put that in a few sentences… (the passage above is the answer meanwhile)")
            // This line lists passage headings rather than sources, because the wording was made
            // from those passages.
            worded != null && a.sources.isNotEmpty() ->
                Hint("Worded by ${config.model} from: ${a.passages.joinToString(" · ") { it.heading }}")
            a.sources.isNotEmpty() -> Hint("From: ${a.sources.joinToString(" · ")}")
        }
        // Suggested commands: the first one is the primary button.
        if (a.actions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                a.actions.forEachIndexed { i, act ->
                    val doIt = remember(act, scope, config, onAction) { { onAction(act); record(scope, config, act) { ran = it } } }
                    // Every action runs the same way through doIt. Only the first one gets the
                    // filled button style.
                    if (i == 0) Button(doIt) { Text(applyLabel(act)) }
                    else OutlinedButton(doIt) { Text(applyLabel(act)) }
                }
            }
        }
        // Output of a command run on this computer, shown on its own.
        ran?.let { (category, out) ->
            Hint("$category on this computer:")
            SelectionContainer { Text(out, fontSize = 12.sp, fontFamily = FontFamily.Monospace) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy chat: the Q and whichever A the box is showing.
            CopyButton(remember(a) { { "Q: $asked\nA: ${worded ?: a.text}" } })
            // Clear cancels any in-flight wording before wiping the state, so a late result cannot
            // refill the box.
            SmallButton("Clear") { job?.cancel(); answer = null; worded = null; ran = null; thinking = false; question = "" }
        }
        Hairline()
    }
}

@Composable
fun AskSurface(content: @Composable () -> Unit) {
    val nav = LocalNavigator.current
    Column(
        modifier = Modifier.onGloballyPositioned(remember(nav) { { coords -> nav?.place(Panel.ASK.title, coords) } }),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}
