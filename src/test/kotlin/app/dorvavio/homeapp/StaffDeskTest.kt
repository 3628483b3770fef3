/*
 * Runs the Desk as a staff machine, with home off, no HomeNode and a started HelperServer, and
 * follows a whole join. The panel shows the join code. The Claude Code card counts one session
 * from a projects folder under a swapped user.home. A HomeNode started in another temporary folder
 * then adds the code, and its hellos make the desk show the Home's name and a two-machine team.
 * user.home is process-wide, so finally restores it.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.HomeNode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class StaffDeskTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun aStaffMachineShowsItsCodeJoinsAHomeAndCountsClaudeSessions() {
        // ClaudeSessions reads Claude Code's files under user.home at each call.
        val userHome = System.getProperty("user.home")
        val user = tmp.newFolder()
        File(user, ".claude/projects/-work-app").mkdirs()
        // One session file for /work/app; the card is expected to show the count 1.
        File(user, ".claude/projects/-work-app/s1.jsonl").writeText("""{"type":"user","cwd":"/work/app"}""" + "\n")
        System.setProperty("user.home", user.path)
        try {
            runComposeUiTest {
                // home = false makes this a staff machine; port 0 picks a free port for the
                // helper.
                val config = HomeConfig(tmp.newFolder()).apply { home = false; helperPort = 0 }
                val helper = HelperServer(config).start()
                val guide = GuideState(config.dir)
                // Setup pending is judged with no node and this helper.
                val screens = Screens(Launch(welcome = false, tour = null), guide) { setupPending(config, null, helper) }
                setContent {
                    DorvavioTheme {
                        CompositionLocalProvider(LocalGuide provides guide, LocalNavigator provides screens.nav) { Desk(config, null, helper, screens) }
                    }
                }
                onNodeWithText("Not connected to a Home yet.").assertExists()
                onNodeWithText("Your Home").performScrollTo().performClick()
                onNodeWithText(helper.joinCode).assertExists()
                onNodeWithText("Claude Code").performScrollTo().performClick()
                waitUntil(timeoutMillis = 10_000) {
                    // Both texts are required, so the wait does not end on the card heading alone.
                    onAllNodesWithText("Sessions running now").fetchSemanticsNodes().isNotEmpty() &&
                        onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty()
                }

                // A Home on this machine (its own data folder) adds the code; its next hello carries the team.
                val homeDir = tmp.newFolder()
                // IdentityStore.displayName reads this file, so the Home greets as Alfred.
                File(homeDir, "identity").writeText("Alfred")
                val node = HomeNode(HomeConfig(homeDir).apply { ollama = "http://127.0.0.1:9" }).start()
                // add greets the helper before saving it; getOrThrow fails the test with the
                // helper's error message.
                runBlocking { node.helpers.add(helper.joinCode).getOrThrow() }
                // The helper's /hello handler stores the from.* fields and updates its status,
                // which produces the joined line.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("✓ Joined Alfred on", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // The first hello is built before the helper is listed, so its team holds only
                // Chief. The helper appears in the team from the next 10-second poll, hence the 30
                // s wait.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(", with 2 machines", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Machines", substring = true).performClick()
                onNodeWithText("Same box as Chief", substring = true).assertExists()
                // Chief's machine and this one share a host name, yet only one is this computer.
                assertEquals(1, onAllNodesWithText("This computer", substring = true).fetchSemanticsNodes().size)
            }
        } finally {
            // Restores the original home directory even when the test fails.
            System.setProperty("user.home", userHome)
        }
    }
}
