package app.dorvavio.home

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.Properties
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * This computer's licence, activated with a key the seller at [HomeConfig.licenceServer] issued.
 * Only the seller's yes makes it usable: `POST <server>/activate` and `POST <server>/check` with
 * `{"key", "machine"}`, answered `{"ok": true}` or `{"ok": false, "reason"}` (and the seller's
 * `rule` when it gives one). It is checked again once a day, and keeps working offline for
 * 30 days after the last good check. The state is kept in `licence.properties` in the data folder.
 */
class Licence(private val config: HomeConfig) {
    sealed interface State {
        /** Not activated on this computer. */
        data object None : State
        data class Active(val checkedAt: Long) : State
        /** No good check for more than 30 days. */
        data object Lapsed : State
        data class Refused(val reason: String) : State
    }

    /** The seller's terms, as its last answer gave them. */
    data class Rule(val maxComputers: Int, val buyUrl: String)

    private val file = File(config.dir, "licence.properties")
    private val props = Properties().also {
        if (file.isFile) runCatching { file.inputStream().use { s -> it.load(s) } }
    }

    /** Why the last activation was refused; such a key isn't kept. */
    @Volatile private var refusal: String? = null

    /** When the daily check last ran, whatever came of it. */
    @Volatile private var tried = 0L

    init {
        // The daily check runs beside the app; a failure (offline) leaves the state as it was.
        thread(isDaemon = true, name = "licence check") {
            while (true) {
                if (due()) {
                    tried = System.currentTimeMillis()
                    runCatching { check() }
                }
                Thread.sleep(Duration.ofHours(1).toMillis())
            }
        }
    }

    val state: State
        get() = synchronized(props) {
            refusal?.let { return State.Refused(it) }
            val key = props.getProperty("key") ?: return State.None
            props.getProperty("refused")?.let { return State.Refused(it) }
            val at = props.getProperty("checkedAt")?.toLongOrNull()
            // A last check dated in the future (a clock set back) counts as none.
            if (key.isNotEmpty() && at != null && System.currentTimeMillis() - at in 0..OFFLINE) State.Active(at) else State.Lapsed
        }

    val rule: Rule?
        get() = synchronized(props) {
            props.getProperty("maxComputers")?.toIntOrNull()?.let { Rule(it, props.getProperty("buyUrl").orEmpty()) }
        }

    val usable: Boolean get() = state is State.Active

    /** The key with its middle left out, or null when none is kept. */
    fun shownKey(): String? = synchronized(props) { props.getProperty("key") }
        ?.let { if (it.length > 12) it.take(8) + "…" + it.takeLast(4) else it }

    /** Asks the seller to activate [key] here; kept only on its yes. Throws when it can't be asked. */
    fun activate(key: String) {
        val k = key.trim()
        val reply = ask("activate", k)
        synchronized(props) {
            if (reply.optBoolean("ok")) {
                refusal = null
                props.setProperty("key", k)
                props.setProperty("checkedAt", System.currentTimeMillis().toString())
                props.remove("refused")
            } else {
                refusal = reason(reply)
            }
            save()
        }
    }

    /** Asks the seller whether the kept key still holds. Throws when it can't be asked. */
    fun check() {
        val key = synchronized(props) { props.getProperty("key") } ?: error("There's no licence key on this computer.")
        val reply = ask("check", key)
        synchronized(props) {
            if (reply.optBoolean("ok")) {
                props.setProperty("checkedAt", System.currentTimeMillis().toString())
                props.remove("refused")
            } else {
                props.remove("checkedAt")
                props.setProperty("refused", reason(reply))
            }
            save()
        }
    }

    /** Removes the key from this computer; activating again counts as another computer. */
    fun forget() = synchronized(props) {
        refusal = null
        listOf("key", "checkedAt", "refused").forEach(props::remove)
        save()
    }

    private fun due(): Boolean = synchronized(props) {
        val last = maxOf(props.getProperty("checkedAt")?.toLongOrNull() ?: 0, tried)
        props.getProperty("key") != null && System.currentTimeMillis() - last !in 0 until DAY
    }

    private fun reason(reply: JSONObject) = reply.optString("reason").ifBlank { "The seller didn't accept this key." }

    /** Posts the key and this machine to the seller's [path]; its JSON answer, keeping any rule it gives. */
    private fun ask(path: String, key: String): JSONObject {
        val body = JSONObject().put("key", key).put("machine", MACHINE).toString()
        val request = HttpRequest.newBuilder(URI.create(config.licenceServer.trimEnd('/') + "/" + path))
            .timeout(Duration.ofSeconds(20))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = try {
            CLIENT.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: java.io.IOException) {
            error("Couldn't reach the licence seller (${e.message ?: e.javaClass.simpleName}).")
        }
        val reply = runCatching { JSONObject(response.body()) }.getOrNull()
            ?.takeIf { it.has("ok") } ?: error("The licence seller's answer wasn't readable (HTTP ${response.statusCode()}).")
        reply.optJSONObject("rule")?.let { r ->
            synchronized(props) {
                props.setProperty("maxComputers", r.optInt("maxComputers", 3).toString())
                props.setProperty("buyUrl", r.optString("buyUrl"))
            }
        }
        return reply
    }

    private fun save() {
        runCatching {
            config.dir.mkdirs()
            file.outputStream().use { props.store(it, "Dorvavio Home licence") }
        }
    }

    companion object {
        private val DAY = Duration.ofDays(1).toMillis()
        private val OFFLINE = Duration.ofDays(30).toMillis()
        private val CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

        /** This computer, as the seller counts computers: a hash of the OS's own id for it. */
        private val MACHINE: String by lazy {
            val raw = runCatching { File("/etc/machine-id").readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: runCatching {
                    val out = ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").start()
                        .inputStream.bufferedReader().readText()
                    Regex("\"IOPlatformUUID\" = \"([^\"]+)\"").find(out)?.groupValues?.get(1)
                }.getOrNull()
                ?: InetAddress.getLocalHost().hostName
            MessageDigest.getInstance("SHA-256").digest("dorvavio-home:$raw".toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
        }
    }
}
