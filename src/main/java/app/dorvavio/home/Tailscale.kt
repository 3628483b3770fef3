package app.dorvavio.home

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Runs the `tailscale` command: this computer's place on the tailnet, and the Funnel that
 * publishes the connector's port on the internet.
 */
object Tailscale {
    const val INSTALL = "https://tailscale.com/download"

    /** The command run; the property lets a test name a stand-in, since PATH is fixed per JVM. */
    private val command get() = System.getProperty("dorvavio.tailscale", "tailscale")

    /** The connector's port when no config is at hand: [HomeConfig.connectorPort]'s default. */
    private const val PORT = 7470

    /** [cert] is the name Tailscale issues HTTPS certificates for, which Funnel publishes. */
    data class State(
        val installed: Boolean,
        val running: Boolean,
        val host: String?,
        val funnelAllowed: Boolean,
        val httpsAllowed: Boolean,
        val cert: String?,
        val publicUrl: String?,
    )

    sealed interface Change {
        data object Done : Change

        /** Refused until the tailnet allows it, on the admin page at [url]. */
        data class Allow(val url: String) : Change

        data class Failed(val message: String) : Change
    }

    private class Ran(val code: Int, val out: String)

    /** Runs tailscale with [args], its output and errors as one text; null when it isn't installed. */
    private fun run(vararg args: String): Ran? {
        val p = try {
            ProcessBuilder(command, *args).redirectErrorStream(true).start()
        } catch (e: IOException) {
            return null
        }
        val out = CompletableFuture.supplyAsync { p.inputStream.readBytes().decodeToString() }
        // A refused Funnel can wait for the tailnet to allow it: stop waiting, keep what it said.
        val done = p.waitFor(20, TimeUnit.SECONDS)
        if (!done) p.destroyForcibly().waitFor()
        return Ran(if (done) p.exitValue() else -1, out.get().trim())
    }

    /**
     * This computer's Tailscale, or null when `tailscale status` gave nothing to read in time.
     * The setup card passes its [config]; the state doesn't depend on it.
     */
    fun state(@Suppress("UNUSED_PARAMETER") config: HomeConfig? = null): State? {
        val ran = run("status", "--json") ?: return State(false, false, null, false, false, null, null)
        val json = runCatching { JSONObject(ran.out) }.getOrElse {
            // It ran but said no JSON: its service isn't up (or it didn't answer in time).
            return if (ran.code > 0) State(true, false, null, false, false, null, null) else null
        }
        val self = json.optJSONObject("Self")
        val caps = self?.optJSONObject("CapMap")?.keySet().orEmpty()
        val cert = json.optJSONArray("CertDomains")?.optString(0)?.takeIf { it.isNotEmpty() }
        return State(
            installed = true,
            running = json.optString("BackendState") == "Running",
            host = self?.optString("DNSName")?.trimEnd('.')?.takeIf { it.isNotEmpty() },
            funnelAllowed = "funnel" in caps,
            httpsAllowed = "https" in caps,
            cert = cert,
            publicUrl = cert?.let { "https://$it" },
        )
    }

    /** The local addresses Funnel publishes on the internet now. */
    private fun published(): List<String> = runCatching {
        val json = JSONObject(run("funnel", "status", "--json")?.out ?: return emptyList())
        val allowed = json.optJSONObject("AllowFunnel") ?: return emptyList()
        val web = json.optJSONObject("Web")
        allowed.keySet().filter { allowed.optBoolean(it) }.flatMap { hostPort ->
            val handlers = web?.optJSONObject(hostPort)?.optJSONObject("Handlers") ?: return@flatMap emptyList()
            handlers.keySet().mapNotNull { handlers.optJSONObject(it)?.optString("Proxy") }
        }
    }.getOrDefault(emptyList())

    /** Whether Funnel publishes anything. */
    fun funnelServes(): Boolean = published().isNotEmpty()

    /** Whether Funnel publishes the connector's port. */
    fun funnelPublishing(config: HomeConfig): Boolean =
        published().any { it.trimEnd('/').endsWith(":${config.connectorPort}") }

    fun funnelOn(): Change = change(funnel(true, PORT))

    fun funnelOff(): Change = change(funnel(false, PORT))

    private fun change(error: String?): Change = when {
        error == null -> Change.Done
        else -> adminUrl(error)?.let { Change.Allow(it) } ?: Change.Failed(error)
    }

    /** Publishes [port] on HTTPS 443 or stops; null when done, else what Tailscale said. */
    private fun funnel(on: Boolean, port: Int): String? {
        val ran = if (on) run("funnel", "--bg", "--yes", "--https=443", "http://127.0.0.1:$port")
        else run("funnel", "--https=443", "off")
        return when {
            ran == null -> "Tailscale isn't installed."
            ran.code == 0 -> null
            else -> ran.out.ifEmpty { "tailscale funnel stopped with code ${ran.code}." }
        }
    }

    /**
     * Turns the connector's Funnel on or off and, when Tailscale agrees, records it in [config]
     * (with the public address from [cert] when on). Null on success, else Tailscale's words.
     */
    fun setConnectorFunnel(config: HomeConfig, on: Boolean, cert: String?, port: Int): String? {
        funnel(on, port)?.let { return it }
        config.connector = on
        if (on) config.connectorUrl = cert?.let { "https://$it" }
        return null
    }

    /** The admin page a refusal names, where the tailnet's owner allows what was refused. */
    fun adminUrl(error: String): String? =
        Regex("""https://login\.tailscale\.com/[^\s"'<>]+""").find(error)?.value?.trimEnd('.', ',', ')')

    /** Opens Tailscale so its owner can sign in: the app on a Mac, the sign-in page elsewhere. */
    fun open() {
        val mac = System.getProperty("os.name").startsWith("Mac")
        runCatching {
            ProcessBuilder(if (mac) listOf("open", "-a", "Tailscale") else listOf("xdg-open", "https://login.tailscale.com/")).start()
        }
    }
}
