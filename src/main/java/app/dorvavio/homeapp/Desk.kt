package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Build
import app.dorvavio.home.CommandLog
import app.dorvavio.home.Discovery
import app.dorvavio.home.Handoff
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Inventory
import app.dorvavio.home.LoadHistory
import app.dorvavio.home.Recipes
import app.dorvavio.home.TeamMember
import app.dorvavio.home.teamOf
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The desk: one scrolling column with the headline, the machines, the actions (on a Home) and one
 * foldable row per panel. Everything on it is read again every few seconds while it shows.
 */
@Composable
fun Desk(config: HomeConfig, node: HomeNode?, helper: HelperServer?, screens: Screens) {
    val home = node != null
    val nav = screens.nav
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // The titles of the rows that are open; going to a panel opens it, and "More" around it.
    val open = remember { mutableStateOf(setOf<String>()) }
    FollowNavigator(scroll) { open.value += setOfNotNull(it.title, "More".takeIf { _ -> it in Panel.MORE }) }
    // Bumped by the clock and by every ask, so the log and the machines are read again.
    val asked = remember { mutableStateOf(0) }
    var tick by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(5_000); tick++ } }
    val commands by produceState(emptyList(), tick, asked.value) { value = withContext(Dispatchers.IO) { CommandLog(config.dir).all() } }
    var handoffs by remember { mutableStateOf(emptyList<Handoff.Past>()) }
    LaunchedEffect(tick) { handoffs = withContext(Dispatchers.IO) { recentHandoffs() } }
    val view by produceState(EnsembleView("", "", "", "", "", emptyList()), tick) {
        value = withContext(Dispatchers.IO) { ensembleOf(config, node, helper) }
    }
    val pending = remember { mutableStateOf(emptyList<PendingAsk>()) }
    val needs = Actions.needsYou(commands, handoffs)
    val reload: () -> Unit = { tick++ }

    Box(Modifier.fillMaxSize().onGloballyPositioned { nav.viewport = it }) {
        // "Show hints again" bumps the epoch: what the desk shows starts afresh, so dismissed hints come back at once.
        key(screens.epoch) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(scroll).padding(horizontal = 36.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                if (!home && view.chief.isEmpty()) {
                    Hero(Headline("Not connected to a Home yet.", "Paste this computer's code on your Home, under Helpers.", Tone.NONE)) {
                        SmallButton("Guide") { screens.openWelcome() }
                    }
                } else {
                    Hero(Ensemble.headline(view, needs)) { SmallButton("Guide") { screens.openWelcome() } }
                    Machines(config, node, view)
                }
                if (node != null) {
                    val words = remember(tick) { Recipes.all(config).flatMap { it.asks } }
                    ActionsPanel(commands, handoffs, Actions.asks(words, commands), pending.value, { text ->
                        pending.value += PendingAsk(text, System.currentTimeMillis())
                        scope.launch(Dispatchers.IO) { askAndCount(node, text, asked) }
                    }, reload)
                }
                for (panel in Panel.entries.filter { it.on(home) && it !in Panel.MORE }) {
                    PanelRow(panel.title, open) { PanelBody(panel, config, node, helper, screens, commands, handoffs, reload) }
                }
                PanelRow("More", open) {
                    FirstTimeHint(Hints.MORE)
                    for (panel in Panel.MORE.filter { it.on(home) }) {
                        PanelRow(panel.title, open) { PanelBody(panel, config, node, helper, screens, commands, handoffs, reload) }
                    }
                }
            }
        }
    }
}

/** One foldable row, placed for [FollowNavigator] and lit while it is the one navigated to. */
@Composable
private fun PanelRow(title: String, open: MutableState<Set<String>>, content: @Composable () -> Unit) {
    val nav = LocalNavigator.current
    val isOpen = title in open.value
    Column(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { nav?.place(title, it) }
            .background(if (nav?.highlight == title) P.accentSoft else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { open.value = if (isOpen) open.value - title else open.value + title }.padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(if (isOpen) "⌄" else "›", color = P.ink3, fontSize = 18.sp)
        }
        if (isOpen) Column(Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
        Hairline()
    }
}

/** What each panel's row holds. A panel with nothing of its own shows its hint, if it has one. */
@Composable
private fun PanelBody(
    panel: Panel, config: HomeConfig, node: HomeNode?, helper: HelperServer?, screens: Screens,
    commands: List<app.dorvavio.home.Command>, handoffs: List<Handoff.Past>, reload: () -> Unit,
) {
    when (panel) {
        Panel.ASK -> AskBox(config, node != null, { look(node, helper) }, screens::act)
        Panel.PHONE -> PhoneCard(node!!)
        Panel.MODEL -> ModelCard(node!!)
        Panel.FOLDERS -> FoldersCard(config)
        Panel.RECIPES -> RecipesCard(config)
        Panel.HELPERS -> { HelpersCard(node!!); GroupTitle("Recovery key"); RecoveryKeyCard(config) { } }
        Panel.YOUR_HOME -> YourHomeCard(helper!!)
        Panel.CLAUDE -> ClaudeCard(config)
        Panel.HANDOFF -> HandoffCard(config)
        Panel.HANDOFFS -> HandoffsCard(handoffs, reload)
        Panel.ACTIVITY -> CommandsPanel(commands)
        else -> Hint("Nothing here yet.")
    }
}

/** The Machines block: the diagram, the selected machine's directory, and the load board. */
@Composable
private fun Machines(config: HomeConfig, node: HomeNode?, view: EnsembleView) {
    val scope = rememberCoroutineScope()
    var selected by remember { mutableStateOf<String?>(null) }
    val said = remember { mutableStateOf("") }
    var shared by remember { mutableStateOf(0) }
    // This computer's own directory carries the switches of what Chief may use here.
    val entry by produceState<app.dorvavio.home.InventoryEntry?>(null, shared) {
        value = withContext(Dispatchers.IO) { Inventory.local(config) }
    }
    // Its capabilities are the tags offered here, those switched off left out.
    val local = entry?.let { e ->
        LocalDirectory {
            Inventory.directory(e, e.repos.size).map { g ->
                DirGroupView(g.title, g.lines.map { l ->
                    DirLineView(l.name, l.value, off = l.tag != null && l.tag !in e.capabilities,
                        onToggle = l.tag?.let { t -> { on: Boolean -> Inventory.setShared(config, e.facts, "tag:$t", on); shared++ } })
                })
            }
        }
    }
    MachinesBlock(view) {
        EnsembleDiagram(view, selected) { selected = if (selected == it) null else it }
        FirstTimeHint(Hints.INVENTORY)
        Directory(view, view.members.find { it.name == selected }, local)
        if (node != null && view.members.size > 1) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            SmallButton("Update all machines") { scope.launch { updateHelpersSaid(node, said) } }
            if (said.value.isNotEmpty()) Text(said.value, color = P.ink2, fontSize = 13.sp)
        }
        LoadBlock(view.members)
    }
}

/** The ensemble: on a Home, this computer and each helper; on a staff machine, the team Chief told it. */
private fun ensembleOf(config: HomeConfig, node: HomeNode?, helper: HelperServer?): EnsembleView {
    if (node == null) {
        val from = helper!!.status.value.from
        val build = from["build"].orEmpty()
        // By host as well as name: a Home on this same computer has the same name, but Chief lists itself without a host.
        val myHost = helper.status.value.url?.let { URI(it).host }
        val members = teamOf(from).map { Ensemble.member(it, it.name.equals(helper.name, true) && it.host == myHost, build, from["machine"]) }
            .map { if (it.me) it.copy(load = LoadHistory.local()) else it }
            // Tiles are picked by name, so the Home on this very box gets a name of its own.
            .map { if (!it.me && it.name.equals(helper.name, true)) it.copy(name = "${it.name} (Home)") else it }
        return EnsembleView(from["name"].orEmpty(), from["machine"].orEmpty(), build, "", from["model"].orEmpty(), members)
    }
    val mine = Inventory.local(config)
    val host = mine.name
    val me = TeamMember(host, host, "up", Build.commit, "", "", mine.capabilities.joinToString(","),
        mine, mine.repos.size.toString())
    val helpers = node.helpers.all.filter { !HelperServer.isLocal(it.url) }.map { h ->
        val e = node.helpers.inventory[h.name]
        TeamMember(h.name, runCatching { URI(h.url).host }.getOrDefault(""),
            when (node.helpers.online(h)) { true -> "up"; false -> "away"; null -> "" }, e?.build.orEmpty(), "", "",
            node.helpers.skills[h.name].orEmpty().joinToString(","), e, (e?.repos?.size ?: 0).toString())
    }
    val members = listOf(Ensemble.member(me, true, Build.commit, host).copy(load = LoadHistory.local())) +
        helpers.map { Ensemble.member(it, false, Build.commit, host).copy(load = node.helpers.load[it.name]) }
            // Tiles are picked by name, so a helper on this very box gets a name of its own.
            .map { if (it.name.equals(host, true)) it.copy(name = "${it.name} (helper)") else it }
    val st = node.status.value
    return EnsembleView(st.name.ifEmpty { node.identityStore.displayName }, host, Build.commit, "", config.model, members)
}

/** Recipes: grouped with Home & everyday first, each runnable here, and the everyday set to add. */
@Composable
private fun RecipesCard(config: HomeConfig) {
    val scope = rememberCoroutineScope()
    var added by remember { mutableStateOf(0) }
    val recipes = remember(added) { Recipes.all(config) }
    val answer = remember { mutableStateOf<Pair<String, String>?>(null) }
    val running = remember { mutableStateOf<String?>(null) }
    val groups = recipes.sortedWith(RecipesCardSortedGroupComparator { it.group }).groupBy { it.group }
    if (recipes.isEmpty()) Hint("No recipes on this computer yet.")
    for (g in groups.keys.sortedWith(RecipesCardGroupComparator())) {
        GroupTitle(g)
        if (g != "Home & everyday") FirstTimeHint(Hints.OPEN_ENDED)
        for (r in groups.getValue(g)) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(r.asks.firstOrNull() ?: "/${r.name}", fontFamily = FontFamily.Monospace, fontSize = 13.sp)
            Text(r.title, color = P.ink2, fontSize = 13.sp, modifier = Modifier.weight(1f))
            SmallButton(if (running.value == r.name) "Running…" else "Run here", enabled = running.value == null) {
                running.value = r.name
                scope.launch { recipesCardRun(r, config, answer, running) }
            }
        }
    }
    answer.value?.let { (name, text) -> GroupTitle(name); Mono(text) }
    if (Recipes.TEMPLATES.any { t -> recipes.none { it.name == t.name } }) {
        SmallButton("Add the everyday set") { Recipes.addTemplates(config); added++ }
    }
}

/** The folder of projects Chief may read, and how many git repos it finds. */
@Composable
private fun FoldersCard(config: HomeConfig) {
    var folder by remember { mutableStateOf(config.projectsFolder?.path.orEmpty()) }
    val count by produceState(0, folder) { produceRepoCount(config) }
    OutlinedTextField(folder, { folder = it; config.projectsFolder = it.takeIf(String::isNotBlank)?.let(::File) },
        Modifier.fillMaxWidth().widthIn(max = 560.dp), label = { Text("Projects folder") }, singleLine = true)
    KV("Git repos found", count.toString())
}

/** Claude Code on this machine: how many sessions run, and whether Chief may see them. */
@Composable
private fun ClaudeCard(config: HomeConfig) {
    var share by remember { mutableStateOf(config.shareClaude) }
    val running by produceState(0) { while (true) { value = withContext(Dispatchers.IO) { claudeRunningCount() }; delay(10_000) } }
    KV("Sessions running now", running.toString())
    KV("Chief may see them, read-only", if (share) "On" else "Off") { Toggle(share) { share = it; config.shareClaude = it } }
}

/** Developer handoff: whether Chief may hand work here, and in which projects. */
@Composable
private fun HandoffCard(config: HomeConfig) {
    var on by remember { mutableStateOf(config.handoff) }
    var projects by remember { mutableStateOf(config.handoffProjects) }
    KV("Chief may hand development work here", if (on) "On" else "Off") { Toggle(on) { on = it; config.handoff = it } }
    if (on) for (repo in remember { Discovery.repos(config) }) KV(repo.name, repo.parent.orEmpty(), off = repo.name !in projects) {
        Toggle(repo.name in projects) { projects = if (it) projects + repo.name else projects - repo.name; config.handoffProjects = projects }
    }
}

/** Recent handoffs with their actions; those untouched for three days, or struck, fold away. */
@Composable
private fun HandoffsCard(handoffs: List<Handoff.Past>, reload: () -> Unit) {
    val now = System.currentTimeMillis()
    val (folded, shown) = handoffs.partition { it.attentionAt(now) == Handoff.Attention.FOLDED }
    if (handoffs.isEmpty()) Hint("No handoffs yet.")
    if (shown.isNotEmpty()) ActionsPanel(emptyList(), shown, emptyList(), emptyList(), {}, reload)
    if (folded.isNotEmpty()) {
        GroupTitle("Folded away (${folded.size})")
        FirstTimeHint(Hints.OLD_HANDOFFS)
        for (h in folded) KV(h.id, h.brief, off = true)
    }
}
