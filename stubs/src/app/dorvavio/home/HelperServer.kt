// A stand-in for Chief's server side: the staff machine's half. Chief's real server is not rebuilt;
// this one is a small HTTP server on 127.0.0.1 through which the Home's stand-in (HomeNode) greets
// this machine, reads its inventory and asks it to update. Its join code is base64url of
// "<url> <key>", the key being a secret kept in the data folder that every request must bear.
package app.dorvavio.home

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class HelperServer(val config: HomeConfig) {
    /** What Chief told this machine in its last hello, where this server answers, and Chief's name once it has greeted. */
    data class Status(val from: Map<String, String>, val url: String?, val chief: String?)

    /** This machine's name, as Chief lists it. */
    val name: String = hostName()

    /** The key and Chief's last hello (`from.*`), so a restart keeps both. */
    private val file = File(config.dir, "helper.properties")
    private val saved = Properties().also { p -> if (file.isFile) file.inputStream().use { p.load(it) } }
    private val key: String = saved.getProperty("key") ?: ByteArray(18).also { SecureRandom().nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }.also { saved.setProperty("key", it); save() }

    private val state = mutableStateOf(heard(null))
    val status: State<Status> get() = state

    /** What the Your Home panel shows to paste on the Home, under Helpers. */
    val joinCode: String
        get() = code(state.value.url ?: "http://127.0.0.1:${config.helperPort}", key)

    /** Starts the server on 127.0.0.1 at [HomeConfig.helperPort]. */
    fun start(): HelperServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", config.helperPort), 0)
        server.createContext("/hello") { answer(it, ::hello) }
        server.createContext("/update") { answer(it, ::update) }
        startDaemon(server)
        LoadHistory.local()   // starts sampling, so the first hello already has a reading
        val url = "http://127.0.0.1:${server.address.port}"
        served[url] = config.dir.absoluteFile
        state.value = heard(url)
        return this
    }

    private fun heard(url: String?): Status {
        val from = saved.stringPropertyNames().filter { it.startsWith("from.") }
            .associate { it.removePrefix("from.") to saved.getProperty(it) }
        return Status(from, url, from["name"])
    }

    private fun save() {
        config.dir.mkdirs()
        file.outputStream().use { saved.store(it, "Dorvavio Home helper: its key and Chief's last hello") }
    }

    /** Chief's hello: its name, machine, build, model and team, kept; the answer is this machine's inventory and load. */
    private fun hello(o: JSONObject): String {
        synchronized(saved) {
            saved.stringPropertyNames().filter { it.startsWith("from.") }.forEach { saved.remove(it) }
            o.keySet().forEach { saved.setProperty("from.$it", o.get(it).toString()) }
            save()
            state.value = heard(state.value.url)
        }
        val load = LoadHistory.local()
        return JSONObject().put("entry", entryOf(config, name).toJson()).put("load", JSONObject()
            .put("now", load.now?.run { JSONArray(listOf(at, cpu, mem, memUsedGb10, memTotalGb10, swapUsedGb10, gpu)) })
            .put("cpu", JSONArray(load.cpu)).put("mem", JSONArray(load.mem)).put("gpu", JSONArray(load.gpu))).toString()
    }

    /** This stand-in cannot rebuild itself, so it says where its build stands against Chief's. */
    private fun update(o: JSONObject): String {
        val mine = Build.commit
        return if (mine.isNotEmpty() && mine == o.optString("build") && !o.optBoolean("force")) "already on Chief's build ${mine.take(7)}"
        else "on build ${mine.ifEmpty { "unknown" }.take(7)}; this stand-in has no updater, so ${o.optString("branch")} wasn't fetched"
    }

    private fun answer(ex: HttpExchange, handle: (JSONObject) -> String) =
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $key") reply(ex, 403, "wrong key")
        else runCatching { handle(JSONObject(ex.requestBody.readBytes().decodeToString())) }
            .fold({ reply(ex, 200, it) }, { reply(ex, 500, it.message ?: it.javaClass.simpleName) })

    companion object {
        /** url → data folder of the helper servers this process runs; a Home's own folder is in [homes]. */
        private val served = ConcurrentHashMap<String, File>()
        internal val homes: MutableSet<File> = ConcurrentHashMap.newKeySet()

        /** Whether [url] is this very app copy's own helper (same data folder as a Home running here). */
        fun isLocal(url: String): Boolean = served[url.trimEnd('/')]?.let { it in homes } == true

        internal fun code(url: String, key: String): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString("$url $key".toByteArray())

        /** The url and key in a join code, or null when it isn't one. */
        internal fun decode(code: String): Pair<String, String>? = runCatching {
            val (url, key) = Base64.getUrlDecoder().decode(code.trim().trimEnd('=')).decodeToString().split(' ')
            (url to key).takeIf { url.startsWith("http://") && key.isNotEmpty() }
        }.getOrNull()

        internal fun hostName(): String =
            runCatching { InetAddress.getLocalHost().hostName.removeSuffix(".local") }.getOrNull() ?: System.getenv("HOSTNAME") ?: "this computer"

        /** This machine's inventory as Chief hears it, with memory, disks and backup as they are now. */
        internal fun entryOf(config: HomeConfig, name: String): InventoryEntry = Inventory.local(config).copy(name = name)

        /** Starts [s] from a daemon thread: its dispatcher inherits that, so it doesn't keep the app open. */
        internal fun startDaemon(s: HttpServer) = thread(isDaemon = true) { s.start() }.join()

        internal fun reply(ex: HttpExchange, status: Int, text: String) {
            try {
                val bytes = text.toByteArray()
                ex.sendResponseHeaders(status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            } finally {
                ex.close()
            }
        }
    }
}
