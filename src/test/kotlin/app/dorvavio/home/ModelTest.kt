/*
 * Tests the Ollama client against startOllamaStub, an HTTP server that listens on a free local
 * port and keeps its models in a temporary folder. It also tests the Tailscale helpers against the
 * script at stubs/bin/tailscale, which is reached through the dorvavio.tailscale system property.
 * That script keeps its state in this test's folder, so each test starts from a fresh state.
 */
package app.dorvavio.home

import app.dorvavio.stubs.startOllamaStub
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ModelTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The server is lazy, so only tests that touch base start it. stop() shuts it down only when
     * it was started.
     */
    private val server = lazy { startOllamaStub(0, tmp.newFolder("models")) }
    private val base by lazy { "http://127.0.0.1:${server.value.address.port}" }

    @After fun stop() {
        if (server.isInitialized()) server.value.stop(0)
        // Clearing the property keeps later tests from reaching this test's script.
        System.clearProperty("dorvavio.tailscale")
    }

    @Test fun checkSeesOllamaUpOrNothingListening() = runBlocking<Unit> {
        assertEquals(Ollama.Check.Up(emptyList()), Ollama.check(base))
        // Opening and closing a socket on port 0 yields a port that nothing is listening on, so
        // the check must report Unreachable.
        val free = ServerSocket(0).use { it.localPort }
        assertTrue(Ollama.check("http://127.0.0.1:$free") is Ollama.Check.Unreachable)
    }

    @Test fun aNameWithoutTagMeansLatest() {
        // A name without a tag matches only the :latest tag; llama3:8b does not count as llama3.
        assertTrue(Ollama.has(listOf("llama3:latest"), "llama3"))
        assertTrue(Ollama.has(listOf("llama3:latest"), "llama3:latest"))
        assertFalse(Ollama.has(listOf("llama3:8b"), "llama3"))
    }

    @Test fun pullReportsRisingProgressThenHasTheModel() = runBlocking<Unit> {
        val seen = mutableListOf<Float>()
        Ollama.pull(base, "llama3") { _, f -> seen += f }
        assertEquals(1f, seen.last())
        // Progress never goes down, takes more than two distinct values, and ends at exactly 1.
        assertTrue(seen.zipWithNext().all { (a, b) -> a <= b } && seen.distinct().size > 2)
        val up = Ollama.check(base) as Ollama.Check.Up
        assertTrue(Ollama.has(up.models, "llama3"))
    }

    @Test fun sayGivesTheReplyAndAMissingModelFails() = runBlocking<Unit> {
        // Before the pull, say fails with a message that contains "not found".
        assertTrue(runCatching { Ollama.say(base, "llama3", "hi") }.exceptionOrNull()!!.message!!.contains("not found"))
        Ollama.pull(base, "llama3") { _, _ -> }
        val prompt = "[1] Phone\nOpen the Phone panel. Scan the pairing code there.\n\nQuestion: How do I scan the code?\n"
        assertEquals("Scan the pairing code there. (See Phone.)", Ollama.say(base, "llama3", prompt))
    }

    /** The tailscale stand-in, keeping its state in this test's folder. */
    private fun tailscale(): File {
        val stub = File("stubs/bin/tailscale").absolutePath
        val state = tmp.newFolder("ts")
        return File(state, "tailscale-run").apply {
            // The wrapper sets DORVAVIO_STUB_STATE to the temporary folder and passes every
            // argument through. The paths are single-quoted so that spaces in them survive.
            writeText("#!/bin/sh\nDORVAVIO_STUB_STATE='$state' exec '$stub' \"\$@\"\n")
            setExecutable(true)
            System.setProperty("dorvavio.tailscale", path)
        }
    }

    @Test fun funnelIsRefusedWithItsAdminPageUntilAllowed() {
        val ts = tailscale()
        val before = Tailscale.state()!!
        // At first the tailnet is up with a host, but funnel is not allowed and there is no
        // certificate.
        assertTrue(before.running && before.host != null && !before.funnelAllowed && before.cert == null)
        // While funnel is refused, turning it on returns Allow with the admin page address, and
        // nothing is served.
        val refused = Tailscale.funnelOn() as Tailscale.Change.Allow
        assertTrue(refused.url.startsWith("https://login.tailscale.com/"))
        assertFalse(Tailscale.funnelServes())

        // The script's own set command allows funnel, as the admin page would.
        ProcessBuilder(ts.path, "set", "--funnel-allowed").start().waitFor()
        val after = Tailscale.state()!!
        assertTrue(after.funnelAllowed && after.httpsAllowed)
        assertEquals("https://${after.cert}", after.publicUrl)
        val config = HomeConfig(tmp.newFolder("data"))
        // A null result means the connector funnel was set up. After it, publishing is on and
        // config.connector is set.
        assertNull(Tailscale.setConnectorFunnel(config, true, after.cert, config.connectorPort))
        assertTrue(Tailscale.funnelPublishing(config) && config.connector)
    }

    @Test fun adminUrlIsThePageARefusalNames() {
        val said = "Funnel is not enabled.\nTo enable, visit:\n\n   https://login.tailscale.com/f/funnel?node=abc.\n"
        // The address is cut out of the refusal text without its trailing full stop. Text that has
        // no address gives null.
        assertEquals("https://login.tailscale.com/f/funnel?node=abc", Tailscale.adminUrl(said))
        assertNull(Tailscale.adminUrl("Tailscale is stopped."))
    }
}
