package app.dorvavio.homeapp

import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeNode
import app.dorvavio.home.teamOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val userHome = System.getProperty("user.home")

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
    Found(true, myName, owned = owned, selfName = host, machines = fleet, candidates = candidates,
        sharedSessions = cfg.handoffProjects.size, handoff = cfg.handoff, shareClaude = cfg.shareClaude,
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
