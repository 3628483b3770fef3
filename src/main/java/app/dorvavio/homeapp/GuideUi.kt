package app.dorvavio.homeapp

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.ClaudeSessions
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipe
import app.dorvavio.home.Recipes
import java.net.InetAddress
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeNode
import app.dorvavio.home.teamOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import app.dorvavio.home.Backup
import app.dorvavio.home.Facts
import app.dorvavio.home.Inventory
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.dorvavio.home.AtRest
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontFamily
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle

/** The in-app page navigator; null where none is provided. */
val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }

// Any screen can ask: "have I shown this yet?" An absent guide reads as all-seen.
val LocalGuide = staticCompositionLocalOf<GuideState?> { null }

private val userHome = System.getProperty("user.home")

/** Follows a [Navigator]: a change of its top page scrolls the list back to the top, and a new
 *  `go` unfolds its panel, scrolls it into view and briefly highlights it. Without a provided
 *  navigator this does nothing. */
@Composable
fun FollowNavigator(
    scroll: ScrollState,
    // By default there is nothing to open: panels here have no control rows, and the host
    // that folds its panels passes its own unfold.
    unfold: (Panel) -> Unit = {}
) {
    val nav = LocalNavigator.current ?: return
    // Runs whenever the top page changes, but a top of 0 or below leaves the scroll where it is.
    LaunchedEffect(nav.top) { if (nav.top > 0) scroll.animateScrollTo(0) }

    val go = nav.go
    LaunchedEffect(go) {
        val g = nav.go ?: return@LaunchedEffect
        // Each go carries a number n; one already handled, or older than the last handled, is
        // skipped, so recomposition or a relaunch never replays it.
        if (g.n <= nav.handled) return@LaunchedEffect
        nav.handled = g.n
        val panel = g.panel
        // Open the panel, then give it a moment to expand before measuring its offset.
        unfold(panel)
        delay(150)
        // Scrolls to 12 pixels above the panel, clamped at 0; a panel whose offset is unknown is
        // not scrolled to.
        nav.offsetOf(panel.title, scroll.value)?.let { scroll.animateScrollTo((it - 12).coerceAtLeast(0)) }
        nav.highlight = panel.title
        // The highlight lasts 2.5 seconds, then clears.
        delay(2500)
        nav.highlight = null
    }
}

/** One quiet line shown the first time you reach a screen, then never again. */
@Composable
fun FirstTimeHint(key: String) {
    val guide = LocalGuide.current ?: return
    // Keyed on key so a different hint on the same call site rereads its own seen flag instead of
    // reusing the last one's.
    val seen = remember(key) { mutableStateOf(guide.hintSeen(key)) }
    // A key with no text shows nothing and stays unmarked, so adding text later still shows it
    // once.
    val text = Hints.TEXT[key] ?: return
    if (seen.value) return
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(8.dp))
            .padding(10.dp),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        Text("💡", fontSize = 18.sp)
        Spacer(Modifier.width(8.dp))
        Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 13.sp)
        // Flipping local state hides the hint at once without waiting for the guide to report
        // back.
        TextButton(onClick = { guide.markHint(key); seen.value = true }) { Text("Got it") }
    }
}

/**
 * Any lookup failure yields an empty name rather than an exception.
 */
private fun hostName(): String =
    runCatching { InetAddress.getLocalHost().hostName.removeSuffix(".local") }.getOrDefault("")

private fun sessionsHere(): List<FoundSession> =
    runCatching { ClaudeSessions().list().map { s -> FoundSession(s.name, s.state, s.running) } }.getOrDefault(emptyList())

private fun recipesHere(config: HomeConfig): List<FoundRecipe> =
    runCatching { Recipes.all(config).map { r -> FoundRecipe(r.asks.firstOrNull() ?: "/" + r.name, r.title, r.name) } }.getOrDefault(emptyList())

/**
 * Both "online" and "up" map to "up"; null and anything unrecognised read as "unknown".
 */
private fun stateOf(s: String?) = when (s) { "online", "up" -> "up"; "away" -> "away"; else -> "unknown" }

/** Scan this Home node on the IO dispatcher. */
suspend fun foundOnHome(node: HomeNode): Found = withContext(Dispatchers.IO) {
    val cfg = node.config; val st = node.status.value
    // Falls back to the identity store's display name while the status name is empty.
    val myName = st.name.ifEmpty { node.identityStore.displayName }
    val owned = st.owner != null
    val host = hostName()
    // Helpers whose URL is local are dropped, so this node does not list itself. Online state maps
    // true, false and null to "up", "away" and "unknown".
    val fleet = node.helpers.all.filter { !HelperServer.isLocal(it.url) }.map { h ->
        Machine(h.name, when (node.helpers.online(h)) { true -> "up"; false -> "away"; null -> "unknown" },
            (node.helpers.skills[h.name] ?: emptySet()).sorted().joinToString(", "),
            node.helpers.inventory[h.name], node.helpers.inventory[h.name]?.repos?.size ?: 0)
    }
    val candidates = Welcome.scanRepos(File(userHome), cfg.projectsFolder)
    // The chief machine is left at its default here.
    Found(true, myName, connected = owned, thisMachine = host, machines = fleet, repoFolders = candidates,
        handoffRepos = cfg.handoffProjects.size, handoffOn = cfg.handoff, shareClaude = cfg.shareClaude,
        sessions = sessionsHere(), recipes = recipesHere(cfg), model = cfg.model)
}

/** Scan this Helper node (same picture, seen from inside the Helper's server). */
suspend fun foundOnHelper(helper: HelperServer): Found = withContext(Dispatchers.IO) {
    val cfg = helper.config; val st = helper.status.value
    val from = st.from
    val myHost = st.url?.removePrefix("http://")?.substringBefore(':')
    // Shows "Chief" when the handshake gave no name.
    val chief = from["name"] ?: "Chief"
    val machine = from["machine"]
    val owned = st.chief != null
    val myName = helper.name
    // Leave out this helper itself, by name or by a known host matching ours.
    val fleet = teamOf(from)
        .filter { !it.name.equals(helper.name, ignoreCase = true) && (it.host.isEmpty() || it.host != myHost) }
        .map { Machine(it.name, stateOf(it.state), it.skills, it.entry, it.repos.toIntOrNull() ?: 0) }
    val candidates = Welcome.scanRepos(File(userHome), cfg.projectsFolder)
    Found(false, chief, machine, owned, myName, fleet, candidates, cfg.handoffProjects.size, cfg.handoff, cfg.shareClaude, sessionsHere(), recipesHere(cfg), from["model"] ?: "")
}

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
    val roundState = remember { mutableStateOf(0) }
    var round by roundState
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
        // The round goes along so each "Look again" asks for a fresh reading rather than the
        // facts already held.
        value = withContext(Dispatchers.IO) { welcomeFacts(roundState) }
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
                    value = withContext(Dispatchers.IO) { hostBackupOrNull(config) }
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
                    stockTakeButtons(looking, f, checks, others, roundState)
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
                            SelectionContainer(Modifier.weight(1f)) { Text(c.result, color = P.ink2, fontSize = 12.5.sp) }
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
                                    SelectionContainer(Modifier.weight(1f)) { Text(c.result, color = P.ink2, fontSize = 12.5.sp) }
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
                val ran = remember { mutableStateOf<Pair<Int, String>?>(null) }   // which try ran here, and its output
                Row(Modifier.height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    tries.forEachIndexed { i, t -> Column(Modifier.weight(1f).fillMaxHeight()
                        .background(P.raise, RoundedCornerShape(16.dp)).padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(t.title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                        Text(t.how, color = P.ink2, fontSize = 13.sp)
                        Mono(t.say)
                        Text(t.then, color = P.ink, fontSize = 13.sp)
                        welcomeRanValue(ran)?.takeIf { it.first == i }?.let { Mono(it.second) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CopyButton { t.say }
                            t.recipe?.let { name ->
                                SmallButton("Run it here") {
                                    // The recipe runs off the main thread. Each run replaces the
                                    // output shown, even one from a different card.
                                    scope.launch { withContext(Dispatchers.IO) { runWelcomeRecipe(config, i, name, ran) } }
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

/**
 * Run a ready-made task headlessly, keep the page it produces under the config
 * dir, and open it in the browser. Returns the problem, the text, or a note that
 * the page was opened.
 */
suspend fun runHere(config: HomeConfig, r: Recipe): String {
    // The task runs on the IO dispatcher so a slow run never blocks the caller's thread.
    val out = withContext(Dispatchers.IO) { Recipes.run(r) }
    out.html?.let { html ->
        AtRest.of(config.dir).writeText(File(config.dir, "pages/${r.name}.html"), html)
        // The temp copy is what the browser opens, while the copy under pages/ is the one kept;
        // the prefix carries the task name so several runs don't collide.
        val f = File.createTempFile("dorvavio-${r.name}-", ".html")
        f.deleteOnExit()
        // Owner-only read access for the temporary page.
        f.setReadable(false, false)
        // Clearing read for everyone first, then granting it to the owner alone, leaves the temp
        // page readable only by its owner; the order matters, since granting first would be
        // undone.
        f.setReadable(true, true)
        f.writeText(html)
        // Browsing can fail headlessly or where no desktop is supported; the failure is swallowed
        // so the text or problem is still returned.
        runCatching { java.awt.Desktop.getDesktop().browse(f.toURI()) }
    }
    // A problem wins over text, and the opened note appears only when the run gave neither.
    return out.problem ?: out.text ?: "Opened in your browser."
}

/**
 * The ask island: sets up the ask panel's state and effects and draws it on the
 * shared panel surface.
 */
@Composable
fun AskBox(
    config: HomeConfig,
    home: Boolean,
    look: suspend () -> Found,
    onAction: (AskAction) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The corpus is read once per composition lifetime and reused for every question.
    val corpus = remember { Corpus.bundled() }
    val focus = remember { FocusRequester() }
    val nav = LocalNavigator.current
    val question = remember { mutableStateOf("") }
    /** What was asked, held for the result. */
    val asked = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf<AskAnswer?>(null) }
    /** The model's wording of the answer; null until it lands. */
    val worded = remember { mutableStateOf<String?>(null) }
    val thinking = remember { mutableStateOf(false) }
    /** What the ready-made task produced — text + the opened page, or why it couldn't. */
    val ran = remember { mutableStateOf<Pair<String, String>?>(null) }
    /** The in-flight ask, so a new question can supersede it. */
    val job = remember { mutableStateOf<Job?>(null) }
    /** The last look at this home, with when it was taken. */
    val cache = remember { mutableStateOf<Pair<Long, Found>?>(null) }

    // Each bump of the navigator's focus counter hands the keyboard to the ask field.
    LaunchedEffect(nav?.focusAsk) {
        // The counter starts at zero, so the first composition, or a missing navigator, never
        // steals focus.
        if ((nav?.focusAsk ?: 0) > 0) {
            // Requesting focus before the field is attached throws, so that case is ignored.
            runCatching { focus.requestFocus() }
        }
    }

    AskBoxContent(
        config, focus, scope, look, home, corpus,
        question, job, asked, worded, ran, thinking, cache, answer, onAction,
    )
}

@Composable
private fun AskBoxContent(
    config: HomeConfig,
    focus: FocusRequester,
    scope: CoroutineScope,
    look: suspend () -> Found,
    home: Boolean,
    corpus: List<DocSection>,
    question: MutableState<String>,
    job: MutableState<Job?>,
    asked: MutableState<String>,
    worded: MutableState<String?>,
    ran: MutableState<Pair<String, String>?>,
    thinking: MutableState<Boolean>,
    cache: MutableState<Pair<Long, Found>?>,
    answer: MutableState<AskAnswer?>,
    onAction: (AskAction) -> Unit,
) {
    AskSurface {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = questionValue(question),
                onValueChange = { value -> onQuestionChanged(question, value) },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    // Enter asks.
                    .onPreviewKeyEvent(remember(scope, look, home, corpus, config) {
                        AskBoxKeyHandler(scope, question, job, home, corpus, asked, worded, ran, thinking, cache, look, answer, config)
                    }),
                textStyle = TextStyle(fontSize = 14.sp),
                placeholder = { Text("Ask about your home's settings…") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = P.raise,
                    unfocusedContainerColor = P.raise,
                    focusedBorderColor = P.accent,
                    unfocusedBorderColor = Color.Transparent,
                ),
            )
            // The button is hidden for blank input. askBoxSubmit also ignores blank input, so Enter
            // on an empty field does nothing.
            if (questionValue(question).isNotBlank()) {
                PrimaryButton("Ask") { askBoxSubmit(scope, question, job, home, corpus, asked, worded, ran, thinking, cache, look, answer, config) }
            }
        }

        // Nothing below the input row is drawn until the first answer exists, and Clear returns to
        // that state.
        val a = answerValue(answer) ?: return@AskSurface
        Text(askedValue(asked), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        SelectionContainer {   // the answer is copyable
            // The answer: the model's few sentences once they land, or the
            // verbatim passage while it is still thinking.
            answerText(a, worded)
        }
        // Provenance under the answer: the model's distillation and the
        // passages it was made from, or the plain sources.
        when {
            // The order matters: while the model is working, the thinking hint wins over the
            // provenance lines, even if an earlier wording exists.
            thinkingValue(thinking) -> Hint("Asking ${config.model} to put that in a few sentences… (the passage above is the answer meanwhile)")
            // This line lists passage headings rather than sources, because the wording was made
            // from those passages.
            wordedValue(worded) != null && a.sources.isNotEmpty() ->
                Hint("Worded by ${config.model} from: ${a.passages.joinToString(" · ") { it.heading }}")
            a.sources.isNotEmpty() -> Hint("From: ${a.sources.joinToString(" · ")}")
        }
        // Suggested commands: the first one is the primary button.
        if (a.actions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                a.actions.forEachIndexed { i, act ->
                    val doIt = remember(act, scope, config, onAction) { { onActionClick(act, scope, onAction, ran, config) } }
                    // Every action runs the same way through doIt. Only the first one gets the
                    // filled button style.
                    if (i == 0) Button(doIt) { actionLabel(act) }
                    else OutlinedButton(doIt) { actionLabel(act) }
                }
            }
        }
        // Output of a command run on this computer, shown on its own.
        askRanValue(ran)?.let { (category, out) ->
            Hint("$category on this computer:")
            SelectionContainer { runOutput(out) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copy chat: the Q and whichever A the box is showing.
            CopyButton { answerCopyText(a, asked, worded) }
            // Clear cancels any in-flight wording before wiping the state, so a late result cannot
            // refill the box.
            SmallButton("Clear") { askJobValue(job)?.cancel(); setAnswer(answer, null); setWorded(worded, null); setAskRan(ran, null); setThinking(thinking, false); setQuestion(question, "") }
        }
        Hairline()
    }
}

// ===== Inline ask + announce =====
//
// Asks render inline in the section that hosts them. The host provides the
// ask Navigator through LocalNavigator; AskSurface reports where it sits.

/** Where the ask panel last sat in the window, and its height, as [AskSurface] reports them;
 *  nothing reads them yet. */
private var askPanelTop = 0f
private var askPanelH = 0f

/** The title of the panel the navigator last went to, or null before any. */
private val Navigator.visible: String? get() = go?.panel?.title

/**
 * Without a LocalNavigator the content still renders inline, but no position is reported.
 */
@Composable
private fun AskSurface(content: @Composable () -> Unit) {
  val nav = LocalNavigator.current
  Column(
    Modifier.fillMaxWidth().onGloballyPositioned {
      // Positions are recorded only while a Navigator is provided and its visible value is
      // non-blank, so a hidden ask leaves the last recorded top and height unchanged.
      nav?.also { n -> if (!n.visible.isNullOrBlank()) {
        askPanelTop = it.positionInRoot().y
        val h = it.boundsInRoot().height
        // A zero height, as during a first layout pass, is skipped so askPanelH keeps its previous
        // positive value.
        if (h > 0f) askPanelH = h
      } }
    },
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) { content() }
}

/**
 * The buttons under a stock take: run it again, or copy its results as text.
 */
@Composable
private fun stockTakeButtons(
    looking: Boolean,
    found: Found?,
    checks: List<StockTake.Check>,
    others: List<Pair<Machine, List<StockTake.Check>>>,
    round: MutableState<Int>,
) {
    // While a stock take is running no buttons are shown, so a second round can't be asked for on
    // top of one already in progress.
    if (looking) return
    SmallButton("Look again") {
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
        // after runAskRecipe begins.
        setAskRan(ran, act.ask to "Running\u2026")
        // This job is not stored in the ask job state, so it is separate from the in-flight ask
        // request.
        scope.launch {
            runAskRecipe(config, act, ran)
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

internal fun askBoxSubmit(
    scope: CoroutineScope,
    questionState: MutableState<String>,
    jobState: MutableState<Job?>,
    home: Boolean,
    corpus: List<DocSection>,
    askedState: MutableState<String>,
    wordedState: MutableState<String?>,
    ranState: MutableState<Pair<String, String>?>,
    thinkingState: MutableState<Boolean>,
    cacheState: MutableState<Pair<Long, Found>?>,
    look: suspend () -> Found,
    answerState: MutableState<AskAnswer?>,
    config: HomeConfig
) {
    val q = questionValue(questionState).trim()
    if (q.isEmpty()) return
    // Cancelling the previous job stops a slow wording for an earlier question from landing in
    // worded after the new question is shown.
    askJobValue(jobState)?.cancel()
    setAskJob(jobState, scope.launch {
        setAsked(askedState, q)
        // Clearing the old wording and command output keeps them from appearing under the new
        // question.
        setWorded(wordedState, null)
        setAskRan(ranState, null)
        setThinking(thinkingState, false)
        val cached = askCacheValue(cacheState)
        // A looked-up Found is reused for one minute; otherwise look again and fall back to a default.
        val found = if (cached != null && System.currentTimeMillis() - cached.first < 60_000) cached.second
        else runCatching { look() }.getOrElse { Found(home, "Chief") }.also {
            setAskCache(cacheState, System.currentTimeMillis() to it)
        }
        val a = Ask.answer(q, corpus, found)
        setAnswer(answerState, a)
        // Only an answer with passages gets worded; that step gives up after 90 seconds.
        if (a.passages.isNotEmpty()) {
            setThinking(thinkingState, true)
            val worded = kotlinx.coroutines.withTimeoutOrNull(90_000L) { askBoxAnswer(config, q, a, home) }
            setWorded(wordedState, worded)
            setThinking(thinkingState, false)
        }
    })
}
