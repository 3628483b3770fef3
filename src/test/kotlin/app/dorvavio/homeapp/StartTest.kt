/*
 * Checks what the app shows at launch and that a fresh start requires a licence. launchChoices
 * pins Guide.atLaunch's decision for each combination of pending setup, seen welcome and a saved
 * tour step. The UI test composes App over an empty temporary folder with the licence server
 * pointed at a local stub, enters a key and expects it to be refused.
 */
package app.dorvavio.homeapp

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Licence
import app.dorvavio.stubs.startLicenceStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class StartTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun launchChoices() {
        // A first launch welcomes even with setup pending; the tour follows it.
        assertEquals(Launch(welcome = true, tour = null), Guide.atLaunch(setupPending = true, welcomeSeen = false))
        // Once the welcome has been seen, pending setup opens the tour at step 0. With nothing
        // pending, neither is shown. A saved tourStep resumes the tour at that step and skips the
        // welcome.
        assertEquals(Launch(welcome = false, tour = 0), Guide.atLaunch(setupPending = true, welcomeSeen = true))
        assertEquals(Launch(welcome = false, tour = null), Guide.atLaunch(setupPending = false, welcomeSeen = true))
        assertEquals(Launch(welcome = false, tour = 2), Guide.atLaunch(setupPending = false, welcomeSeen = false, tourStep = 2))
        // Without the hooks set, the start's call decides as atLaunch does.
        assertEquals(Guide.atLaunch(true, true), Guide.launchFromEnv(true, true))
    }

    @Test fun aFreshStartShowsTheLicenceAndTheSellerRefuses() = runComposeUiTest {
        // Port 0 picks a free port; the URL below uses the port actually bound.
        val seller = startLicenceStub(0)
        try {
            val config = HomeConfig(tmp.root).apply { licenceServer = "http://127.0.0.1:${seller.address.port}" }
            // The folder holds no licence yet, so App opens on the licence screen.
            setContent { DorvavioTheme { App(config, GuideState(tmp.root), Licence(config)) } }
            onNodeWithText("Dorvavio Home licence").assertExists()
            onNodeWithText("Licence key").performTextInput("ABCD-1234")
            onNodeWithText("Activate").performClick()
            // The seller's refusal must show, and the status must stay "Not activated".
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("isn't one this seller issued", substring = true).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Not activated").assertExists()
        } finally {
            // Stopping in finally closes the stub even when the wait times out.
            seller.stop(0)
        }
    }
}
