// A stand-in for Chief's server side: the Home's half. Chief's real server is not rebuilt; this one
// answers the window's asks from the recipes, the inventory and the builds, writing the command
// log, and reaches the helpers (HelperServer) over HTTP with the key their join codes carry.
package app.dorvavio.home

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HomeNode(val config: HomeConfig) {
    /** Chief's name (empty until it starts), the paired phone, and whether Chief runs. */
    data class Status(val name: String, val owner: String?, val running: Boolean)

    /** Chief's name: the `identity` file in the data folder, else "Chief". */
    class IdentityStore(private val dir: File) {
        val displayName: String
            get() = File(dir, "identity").takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null } ?: "Chief"
    }

    val identityStore = IdentityStore(config.dir)
    private val state = mutableStateOf(Status("", null, false))
    val status: State<Status> get() = state
    private val log = CommandLog(config.dir)
    private val machine = HelperServer.hostName()
    val helpers = Helpers()
    private var connector: HttpServer? = null

    /** Starts Chief: its status, the connector's listener when it is on, and a hello to every helper each 10 s. */
    fun start(): HomeNode {
        // A phone pairs through Chief's real server, which this stand-in lacks; the pairing it
        // keeps is the phone's name in the data folder's `phone` file.
        val phone = File(config.dir, "phone").takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }
        state.value = Status(identityStore.displayName, phone, true)
        HelperServer.homes += config.dir.absoluteFile
        Chief.node = this
        followConnector()
        Executors.newSingleThreadScheduledExecutor { Thread(it, "helpers-poll").apply { isDaemon = true } }
            .scheduleWithFixedDelay({ runCatching { helpers.greetAll() } }, 0, 10, TimeUnit.SECONDS)
        return this
    }

    /** A fresh code for the phone to pair with. */
    fun pairingCode(): String =
        (1..8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("").chunked(4).joinToString("-")

    /**
     * Handles an ask from this window and logs it with its outcome: a recipe's word runs that
     * recipe here, `/inventory` and `/update check` answer from the machines, anything else is bad.
     */
    suspend fun askFromWindow(text: String): Command = withContext(Dispatchers.IO) {
        val ask = text.trim()
        val word = ask.substringBefore(' ').lowercase()
        val recipe = Recipes.all(config).firstOrNull { r -> r.asks.any { it.lowercase() == word } }
        val outcome = when {
            recipe != null -> ran(recipe)
            CommandLog.subject(ask) == "/inventory" -> inventoryText()
            CommandLog.subject(ask) == "/update check" -> buildsText()
            else -> "❌ Chief doesn't know $word: no recipe here answers it."
        }
        val bad = outcome.lines().any { CommandLog.stateOf(it) == "bad" }
        Command(ask, "Dorvavio Home window", System.currentTimeMillis(), outcome, if (bad) "bad" else "good")
            .also(log::append)
    }

    private fun ran(r: Recipe): String {
        val out = Recipes.run(r)
        out.html?.let {
            AtRest.of(config.dir).writeText(File(config.dir, "pages/${r.name}.html"), it)
            return "/${r.name} made a page, kept as pages/${r.name}.html in the data folder."
        }
        return out.problem?.let { "❌ $it" } ?: out.text ?: "(no output)"
    }

    private fun inventoryText(): String = (listOf("Machines:", "- ${summary(HelperServer.entryOf(config, machine))} (Chief)") +
        helpers.all.map { h ->
            helpers.inventory[h.name]?.let { "- ${summary(it)} (${if (helpers.online(h) == true) "up" else "away"})" }
                ?: "- ${h.name}: not heard from yet"
        }).joinToString("\n")

    private fun summary(e: InventoryEntry): String = "${e.name}: " + listOfNotNull(
        e.facts.os, e.facts.cores?.let { "$it cores" }, e.facts.ramGb?.let { "$it GB" },
        e.capabilities.sorted().joinToString(", ").ifEmpty { null },
    ).joinToString(" · ")

    private fun buildsText(): String {
        val mine = Build.commit
        return (listOf("Chief runs build ${mine.ifEmpty { "unknown" }.take(7)}:") + helpers.all.map { h ->
            val e = helpers.inventory[h.name]
            "- ${h.name}: " + when {
                e == null -> "not heard from yet"
                e.build == null -> "build unknown"
                e.build == mine -> "on Chief's build"
                else -> "on build ${e.build.take(7)}, not Chief's; Update all machines brings it level"
            }
        }).joinToString("\n")
    }

    /** Starts or stops the connector's listener so it follows the connector setting as stored now. */
    internal fun followConnector() = synchronized(this) {
        connector?.stop(0)
        connector = null
        val now = HomeConfig(config.dir)
        if (now.connector) connector = HttpServer.create(InetSocketAddress("127.0.0.1", now.connectorPort), 0).apply {
            createContext("/") { ex ->
                val apps = Connector.connectedApps(now)
                HelperServer.reply(ex, 200, "${state.value.name}'s connector; signed in: ${apps.joinToString(", ").ifEmpty { "none" }}")
            }
            HelperServer.startDaemon(this)
        }
    }

    /** The staff machines Chief reaches, kept in `helpers.json` in the data folder with their keys. */
    inner class Helpers {
        private val file = File(config.dir, "helpers.json")
        private val keys = ConcurrentHashMap<String, String>()
        private val up = ConcurrentHashMap<String, Boolean>()
        private val entries = ConcurrentHashMap<String, InventoryEntry>()
        private val loads = ConcurrentHashMap<String, LoadHistory>()

        @Volatile var all: List<HelperLink> = load()
            private set

        val skills: Map<String, Set<String>> get() = entries.mapValues { it.value.capabilities }
        val inventory: Map<String, InventoryEntry> get() = entries.toMap()
        val load: Map<String, LoadHistory> get() = loads.toMap()

        /** Whether the helper answered its last hello; null before the first answer or failure. */
        fun online(h: HelperLink): Boolean? = up[h.url]

        /** Adds the helper whose join code this is, once it has answered a hello. */
        suspend fun add(code: String): Result<Pair<HelperLink, String>> = withContext(Dispatchers.IO) {
            runCatching {
                val (url, key) = HelperServer.decode(code)
                    ?: throw IOException("that isn't a helper's code. Copy it again from the helper's Your Home panel.")
                val e = greet(url, key, from())
                val link = HelperLink(e.name, url)
                synchronized(this@Helpers) {
                    keys[url] = key
                    all = all.filter { it.url != url } + link
                    config.dir.mkdirs()
                    file.writeText(JSONArray(all.map { JSONObject().put("name", it.name).put("url", it.url).put("key", keys[it.url]) }).toString())
                }
                link to "${e.name} said hello: ${summary(e).substringAfter(": ")}."
            }
        }

        /** Asks every helper to update to [branch] and says what each answered. */
        suspend fun update(branch: String, force: Boolean): String = withContext(Dispatchers.IO) {
            if (all.isEmpty()) return@withContext "No helpers to update yet."
            val ask = JSONObject().put("branch", branch).put("force", force).put("build", Build.commit)
            all.joinToString("\n") { h ->
                "${h.name}: " + runCatching { post(h.url, keys.getValue(h.url), "/update", ask) }.getOrElse { "❌ ${it.message}" }
            }
        }

        internal fun greetAll() {
            val from = from()
            all.forEach { h -> runCatching { greet(h.url, keys.getValue(h.url), from) } }
        }

        /** Sends Chief's hello; the answer is the helper's inventory and load. */
        private fun greet(url: String, key: String, from: JSONObject): InventoryEntry = runCatching {
            val o = JSONObject(post(url, key, "/hello", from))
            val l = o.getJSONObject("load")
            fun ints(k: String) = l.getJSONArray(k).let { a -> (0 until a.length()).map(a::getInt) }
            val now = l.optJSONArray("now")?.let { a -> LoadNow(a.getLong(0), a.getInt(1), a.getInt(2), a.getInt(3), a.getInt(4), a.getInt(5), a.getInt(6)) }
            InventoryEntry.fromJson(o.getJSONObject("entry")).also { loads[it.name] = LoadHistory(now, ints("cpu"), ints("mem"), ints("gpu")) }
        }.onSuccess { up[url] = true; entries[it.name] = it }.onFailure { up[url] = false }.getOrThrow()

        /** What Chief tells a helper: its name, machine, build, model and the team as [teamOf] reads it. */
        private fun from(): JSONObject {
            fun member(e: InventoryEntry, host: String, st: String) = JSONObject().put("name", e.name).put("host", host)
                .put("state", st).put("build", e.build.orEmpty()).put("updateState", "").put("update", "")
                .put("skills", e.capabilities.sorted().joinToString(",")).put("entry", e.toJson()).put("repos", e.repos.size.toString())
            val team = listOf(member(HelperServer.entryOf(config, machine), "", "up")) + all.mapNotNull { h ->
                entries[h.name]?.let { member(it, URI(h.url).host, if (up[h.url] == true) "up" else "away") }
            }
            return JSONObject().put("name", state.value.name.ifEmpty { identityStore.displayName })
                .put("machine", machine).put("build", Build.commit).put("model", config.model).put("team", JSONArray(team).toString())
        }

        private fun post(url: String, key: String, path: String, body: JSONObject): String {
            val rq = HttpRequest.newBuilder(URI(url.trimEnd('/') + path)).timeout(Duration.ofSeconds(5))
                .header("Authorization", "Bearer $key").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()
            val rs = try {
                http.send(rq, HttpResponse.BodyHandlers.ofString())
            } catch (e: IOException) {
                throw IOException("the helper at $url didn't answer (${e.message ?: e.javaClass.simpleName})")
            }
            return when (rs.statusCode()) {
                200 -> rs.body()
                403 -> throw IOException("the helper at $url turned the key down: its code has changed, so copy it again.")
                else -> throw IOException("the helper at $url said ${rs.statusCode()}: ${rs.body()}")
            }
        }

        private fun load(): List<HelperLink> = runCatching {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                keys[o.getString("url")] = o.getString("key")
                HelperLink(o.getString("name"), o.getString("url"))
            }
        }.getOrDefault(emptyList())
    }

    private companion object {
        const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()
        val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    }
}
