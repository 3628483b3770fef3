package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Backup
import app.dorvavio.home.Facts
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Inventory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The first-run guide: takes stock of this computer, then shows what Chief may use,
 * the ensemble, three things to try and where everything lives in the window.
 */
@Composable
fun WelcomeScreen(config: HomeConfig, look: suspend () -> Found, setupPending: Boolean, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val steps = StockTake.STEPS
    // The environment value counts steps from 1, so it is shifted to 0-based and clamped into
    // range; a missing or non-numeric value opens the stock take, and a value such as 9 with five
    // steps opens the last step.
    var step by remember { mutableStateOf((System.getenv("DORVAVIO_GUIDE_STEP")?.toIntOrNull()?.minus(1) ?: 0).coerceIn(0, steps.lastIndex)) }
    var round by remember { mutableStateOf(0) }
    var tick by remember { mutableStateOf(0) }   // bumped when a setting changes, to re-read it
    val found by produceState<Found?>(null, round) {
        // This is reset to null first so that "Look again" shows progress again and disables
        // navigation until the new look returns.
        value = null
        // A failed look counts as finding nothing.
        value = runCatching { look() }.getOrNull() ?: Found(true, "Chief")
    }
    val facts by produceState<Facts?>(null, round) {
        value = null
        // The round number goes to the inventory so each "Look again" asks for a fresh reading
        // rather than the previous one.
        value = withContext(Dispatchers.IO) { Inventory.facts(round) }
    }

    val f = found
    val fx = facts
    val last = step == steps.lastIndex
    Column(Modifier.fillMaxSize().padding(horizontal = 44.dp, vertical = 26.dp), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            steps.forEachIndexed { i, title ->
                val col = when { i == step -> P.accent; i < step -> P.ink2; else -> P.ink3 }
                Text(title, color = col, fontSize = 12.5.sp, fontWeight = if (i == step) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(enabled = f != null && fx != null) { step = i }
                        .padding(horizontal = 6.dp, vertical = 4.dp))
                if (i < steps.lastIndex) Text("›", color = P.ink3, fontSize = 12.sp)
            }
            Spacer(Modifier.weight(1f))
            QuietButton("Close", onClick = onDone)
        }
        Hairline()

        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(26.dp)) {
        when {
            step == 0 -> {   // THE STOCK TAKE: one fact per line as it is verified, so it visibly takes a look
                // Disks, memory and the backup set come from the host probe.
                val host by produceState<Backup.Host?>(null, round) {
                    value = withContext(Dispatchers.IO) { Backup.host(config) }
                }
                // There are no checks until both the look and the facts have arrived. Until the
                // host probe answers, the checks are built with no disks, no memory and no backup
                // set.
                val checks = if (f != null && fx != null) StockTake.checks(f, fx.copy(disks = host?.disks ?: emptyList(), memory = host?.memory), host?.backup) else emptyList()
                // The other machines' checks are derived only from the look, so they are rebuilt
                // only when it changes.
                val others = remember(f) { (f?.machines ?: emptyList()).map { it to StockTake.machineChecks(it) } }
                // The reveal count is keyed on round, so "Look again" starts the one-by-one reveal
                // from zero.
                var shown by remember(round) { mutableStateOf(0) }
                // The loop reveals one check every 220 ms; eight checks take about 1.8 s. Because
                // it is keyed on checks.size, a longer list arriving later restarts the loop,
                // which carries on from the lines already shown.
                LaunchedEffect(checks.size, round) {
                    while (shown < checks.size) { delay(220); shown++ }
                }
                // An empty list counts as still looking, so the headline never says "Here's what…"
                // before there is anything to show.
                val looking = checks.isEmpty() || shown < checks.size
                Hero(Headline(
                    when { looking -> "Taking stock of this computer…"
                           others.isEmpty() -> "Here's what this computer has."
                           else -> "Here's what your ensemble has." },
                    "Read-only: Dorvavio Home looks at what is installed and checked out here, and changes nothing."
                        + if (others.isEmpty()) "" else " The other machines are as they last told Chief.",
                    Tone.NONE)) {
                    // Bumping round re-runs the look, the facts and the host probe together.
                    if (!looking && f != null) QuietButton("Look again") { round++ }
                }
                val mine = f?.thisMachine?.takeIf(String::isNotBlank) ?: "This computer"
                if (!looking && others.isNotEmpty()) GroupTitle("$mine · this computer")
                if (checks.isEmpty()) LinearProgressIndicator(Modifier.fillMaxWidth(), color = P.accent, trackColor = P.raise)
                Column {
                    checks.take(shown).forEachIndexed { i, c ->
                        if (i > 0) Hairline()
                        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(if (c.found) "✓" else "–", color = if (c.found) P.up else P.ink3, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp))
                            Text(c.title, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(190.dp))
                            SelectionContainer(Modifier.weight(1f)) { Text(c.detail, color = P.ink2, fontSize = 12.5.sp) }
                        }
                    }
                }
                // Other machines are listed only after every local check has been revealed, so
                // they do not interrupt the line-by-line reveal.
                if (!looking) {
                    others.forEach { (m, cs) ->
                        GroupTitle(m.name + " · " + when (m.state) { "up" -> "up"; "away" -> "away"; else -> "not checked yet" })
                        Column {
                            cs.forEachIndexed { i, c ->
                                if (i > 0) Hairline()
                                Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    Text(if (c.found) "✓" else "–", color = if (c.found) P.up else P.ink3, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp))
                                    Text(c.title, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(190.dp))
                                    SelectionContainer(Modifier.weight(1f)) { Text(c.detail, color = P.ink2, fontSize = 12.5.sp) }
                                }
                            }
                        }
                    }
                }
            }
            // This branch comes after the stock take on purpose: step 0 draws its own progress
            // while loading, and every other step waits here. Below this point f and fx are
            // non-null.
            f == null || fx == null -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = P.accent, trackColor = P.raise)
            step == 1 -> {   // WHAT CHIEF MAY USE: each item shared with Chief, with a toggle where it can be switched off
                Hero(Headline("What Chief may use.",
                    "Switch off anything you'd rather keep to yourself. Switched off, it stays listed here and Chief is no longer told about it.",
                    Tone.NONE))
                // tick is a key so that the tags are read again after a toggle writes a new
                // setting.
                val tags = remember(tick, fx) { Inventory.tags(fx, config.staffSkillsRaw) }
                val lines = remember(f, fx, tick) { Welcome.found(f, fx, tags, config.handoff, config.shareClaude) }
                Column { lines.forEachIndexed { i, l ->
                    if (i > 0) Hairline()
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(if (l.on) "✓" else "–", color = if (l.on) P.up else P.ink3, fontWeight = FontWeight.Bold, modifier = Modifier.width(18.dp), fontSize = 14.sp)
                        Column(Modifier.weight(1f)) {
                            Text(l.title, color = if (l.on) P.ink else P.ink3, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text(l.detail, color = P.ink2, fontSize = 12.5.sp)
                        }
                        // The setting is written before tick is bumped, so the recomputed lines
                        // read the new value.
                        l.key?.let { key -> Toggle(l.on) { on -> Inventory.setShared(config, fx, key, on); tick++ } }
                    }
                } }
            }
            step == 2 -> {   // THE ENSEMBLE: Chief, and every machine with its skills and state
                // This takes the first card and relies on Welcome.cards returning at least one.
                val card = Welcome.cards(f)[0]
                Hero(Headline(card.title + ".", card.text,
                    if (!f.home && !f.connected) Tone.WARN else Tone.NONE))
                // Sorting before joining gives the same text for the same tags whatever order the
                // inventory returns them in.
                val tags = Inventory.tags(fx, config.staffSkillsRaw).sorted().joinToString(",")
                val mine = Member(
                    f.thisMachine.ifBlank { "This computer" },
                    listOf("This computer", Ensemble.skills(tags)).filter { it.isNotEmpty() }.joinToString(" · "),
                    Tone.OK, "Up", "-", true)
                val others = f.machines.map { m ->
                    Member(m.name, Ensemble.skills(m.skills.replace(" ", "")),
                        if (m.state == "up") Tone.OK else Tone.AWAY,
                        if (m.state == "up") "Up" else if (m.state == "away") "Away" else "Not checked yet",
                        "-", false)
                }
                // The diagram is drawn only when there is a Chief to draw. A lone computer gets
                // only the joining instructions below.
                if (f.home || f.connected) {
                    EnsembleDiagram(EnsembleView(
                        f.chief,
                        f.chiefMachine ?: if (f.home) "this computer" else "your Home",
                        "", "",
                        f.model.takeIf { it.isNotBlank() }?.let { "thinks with $it" } ?: "",
                        listOf(mine) + others), mine.name) {}
                }
                Text(when {
                    f.home -> "Chief answers your phone and sends each job to a machine that is up and able to do it. Add a laptop or a GPU box from the Helpers row."
                    f.connected -> "You talk to Chief from your phone; Chief sends each job to a machine that is up and able to do it. Work that needs what this computer has comes here."
                    else -> "Close this guide and the window shows a code. Paste it on your Home, under Helpers, and this computer joins."
                }, color = P.ink2, fontSize = 14.sp)
            }
            step == 3 -> {   // TRY THIS: three chores worded with what is on this computer
                Hero(Headline("Three things to try.", "Each is worded with what is really on this computer.", Tone.NONE))
                val tries = remember(f) { Welcome.tries(f) }
                // The index is remembered, not the try itself, so the output stays under whichever
                // card has that position.
                var ran by remember { mutableStateOf<Pair<Int, String>?>(null) }   // which try ran here, and its output
                Row(Modifier.height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    tries.forEachIndexed { i, t -> Column(Modifier.weight(1f).fillMaxHeight()
                        .background(P.raise, RoundedCornerShape(16.dp)).padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(t.title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text(t.how, color = P.ink2, fontSize = 13.sp)
                        Mono(t.say)
                        Text(t.then, color = P.ink, fontSize = 13.sp)
                        ran?.takeIf { it.first == i }?.let { Mono(it.second) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CopyButton { t.say }
                            t.recipe?.let { name ->
                                SmallButton("Run it here") {
                                    // The recipe runs off the main thread. Each run replaces the
                                    // output shown, even one from a different card.
                                    scope.launch { ran = i to withContext(Dispatchers.IO) { Welcome.run(config, name) } }
                                }
                            }
                        }
                    } }
                }
            }
            else -> {   // MAP: where everything lives
                Hero(Headline("Finding your way.", "The window has four parts. Everything in it copies as text.", Tone.NONE))
                Column { StockTake.map(f.home).forEachIndexed { n, (part, what) ->
                    if (n > 0) Hairline()
                    Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(part, fontWeight = FontWeight.Medium, fontSize = 14.sp, modifier = Modifier.width(210.dp))
                        Text(what, color = P.ink2, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
                    }
                } }
            }
        }
        }

        Hairline()
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${step + 1} of ${steps.size}", color = P.ink3, fontSize = 12.5.sp); Spacer(Modifier.weight(1f))
            if (step > 0) QuietButton("Back") { step-- }
            PrimaryButton(when {
                !last -> "Next"
                setupPending -> "Set up Dorvavio Home"
                else -> "Open Dorvavio Home"
            }, enabled = f != null && fx != null) { if (last) onDone() else step++ }
        }
    }
}
