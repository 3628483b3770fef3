/*
 * Renders four setup cards. One shows the phone pairing code or the paired owner. One shows
 * whether Ollama holds the configured model, with a pull and a trial question. One lists the
 * helpers and adds one from a code. One shows a staff machine's join code. Each card keeps its own
 * remembered state and hands slow work to top-level suspend functions, passing them the state
 * holders they write back into. Compose then redraws the card from those values.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Ollama
import kotlinx.coroutines.launch

// The setup cards: the desk shows each in its row, and the setup tour steps over the same cards.

/** Your phone: the pairing code Chief of Staff asks for, then the Claude connector. */
@Composable
fun PhoneCard(node: HomeNode) {
    val status = node.status.value
    val code = remember { mutableStateOf<String?>(null) }
    // Keyed on running and owner, so the pairing loop restarts when either changes. Once an owner
    // appears, the old coroutine is cancelled and the new one does nothing.
    LaunchedEffect(status.running, status.owner) { if (status.owner == null) phoneCardPairingLoop(status, node, code) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (status.owner != null) Text("✓ Paired with ${status.owner}.", fontWeight = FontWeight.SemiBold)
        else {
            Hint("Open Chief of Staff on your phone and type this code to pair it with ${status.name.ifEmpty { "Chief" }}.")
            // A null code shows a hint instead, worded by whether Chief runs.
            code.value?.let { c -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(c, fontSize = 22.sp, fontWeight = FontWeight.SemiBold); CopyButton { c }
            } } ?: Hint(if (status.running) "Getting a code…" else "Chief isn't running, so there is no code yet.")
        }
        // Shown both before and after pairing; it is told which case holds.
        ConnectClaudeCard(node.config, status.owner != null)
    }
}

/** The model: whether Ollama has it, a pull with progress, and a question to try it with. */
@Composable
fun ModelCard(node: HomeNode) {
    val config = node.config
    val scope = rememberCoroutineScope()
    val check = remember { mutableStateOf<Ollama.Check?>(null) }
    val pulling = remember { mutableStateOf<Pair<String, Float>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val ask = remember { mutableStateOf("What can you help me with at home?") }
    val answer = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Starts from a default Facts until produceFacts fills it in, so the memory advice first
    // judges the default RAM figure.
    val facts by produceState(app.dorvavio.home.Facts()) { produceFacts() }
    // A Unit key runs the first check once each time the card enters composition.
    LaunchedEffect(Unit) { modelCardRecheck(node, check) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TourLogic.memoryAdvice(facts.ramGb, config.model)?.let { Hint(it) }
        // Null means no check has answered yet.
        when (val c = check.value) {
            null -> Hint("Looking for Ollama at ${config.ollama}…")
            is Ollama.Check.Up -> if (Ollama.has(c.models, config.model)) {
                Text("✓ ${config.model} is here.", fontWeight = FontWeight.SemiBold)
                OutlinedTextField(ask.value, { ask.value = it }, Modifier.fillMaxWidth(), label = { Text("Try a question") })
                // Disabled while busy or while the question is blank. Busy is set before the
                // launch, so a second click can't start another ask before the coroutine begins.
                SmallButton(if (busy.value) "Thinking…" else "Ask it", enabled = !busy.value && ask.value.isNotBlank()) {
                    busy.value = true; scope.launch { tryModelAsk(node, ask, answer, busy) }
                }
                if (answer.value.isNotEmpty()) Mono(answer.value)
            } else {
                Hint("Ollama is running, but ${config.model} isn't there yet.")
                // A non-null pulling value replaces the button with progress. The click sets it to
                // "Starting…" at 0 before launching, which hides the button at once, and clears
                // any earlier error.
                pulling.value?.let { (s, f) -> Text(s, color = P.ink2, fontSize = 13.sp); LinearProgressIndicator({ f }, Modifier.fillMaxWidth()) }
                    ?: SmallButton("Pull ${config.model}") { error.value = null; pulling.value = "Starting…" to 0f; scope.launch { modelCardPull(node, pulling, error, check) } }
            }
            else -> {
                // This branch takes every check that is neither null nor Up; the reason is read
                // from Unreachable when it is one, otherwise from Down.
                IssueBlock(Tone.WARN, "Ollama isn't answering at ${config.ollama}", (c as? Ollama.Check.Unreachable)?.reason ?: (c as Ollama.Check.Down).reason)
                SmallButton("Look again") { scope.launch { modelCardRecheck(node, check) } }
            }
        }
        // Shown under whatever state the check is in, so a failed pull stays visible after a
        // recheck.
        error.value?.let { IssueBlock(Tone.BAD, "The pull stopped", it) }
    }
}

/** Helpers: each staff machine and whether it is up, and adding one from its code. */
@Composable
fun HelpersCard(node: HomeNode) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val result = remember { mutableStateOf("") }
    // A snapshot taken at first composition. After that it changes only when addHelperFromCode
    // writes the list it is handed.
    val helpers = remember { mutableStateOf(node.helpers.all) }
    val tick = remember { mutableStateOf(0) }
    // The coroutine bumps tick. Reading tick.value inside the Column makes the Column recompose,
    // and online() is asked again for each helper.
    LaunchedEffect(Unit) { tickHelpersCard(tick) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Read on every tick, so a helper coming up or going away shows within ten seconds.
        tick.value
        if (helpers.value.isEmpty()) Hint("No staff machines yet. On the other computer, open Dorvavio Home as a staff machine and copy its code from Your Home.")
        // Null from online() means the helper hasn't been checked yet.
        for (h in helpers.value) KV(h.name, when (node.helpers.online(h)) { true -> "🟢 up"; false -> "⚪ away"; null -> "🟡 checking…" })
        OutlinedTextField(code.value, { code.value = it }, Modifier.fillMaxWidth(), label = { Text("The staff machine's code") }, singleLine = true)
        SmallButton("Add", enabled = code.value.isNotBlank()) { scope.launch { addHelperFromCode(node, code, result, helpers) } }
        // Colour follows the result's first character: a leading check mark reads as success,
        // anything else as trouble.
        if (result.value.isNotEmpty()) Text(result.value, color = if (result.value.startsWith("✓")) P.ink else P.bad, fontSize = 13.sp)
    }
}

/** Your Home, on a staff machine: the code to paste on the Home, and Chief once joined. */
@Composable
fun YourHomeCard(helper: HelperServer) {
    // The handshake map; its name and machine keys word the joined line, each with a fallback when
    // absent.
    val from = helper.status.value.from
    // Set when the code is copied, and cleared a minute later.
    val asked = remember { mutableStateOf(false) }
    // Keyed on asked, so each change restarts the clearing coroutine, including the change back to
    // false.
    LaunchedEffect(asked.value) { clearHelperAskedLater(asked) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (helper.status.value.chief != null) {
            Text("✓ Joined ${from["name"] ?: "Chief"}${from["machine"]?.let { " on $it" } ?: ""}.", fontWeight = FontWeight.SemiBold)
        } else Hint("On your Home, paste this code under Helpers, then press Add.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The copy lambda both raises asked and returns the code to copy.
            Mono(helper.joinCode, Modifier.weight(1f)); CopyButton { asked.value = true; helper.joinCode }
        }
        if (asked.value) Hint("Copied. Paste it on your Home under Helpers, then press Add.")
    }
}
