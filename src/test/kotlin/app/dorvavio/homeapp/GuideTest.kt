/*
 * Drives the first-run guide: the five-step WelcomeScreen against a Home with template recipes and
 * no reachable model, and the setup tour that opens when the welcome closes while setup is
 * pending. home() builds a HomeNode without starting it. next clicks a label and at once asserts
 * the following text exists. The tour test sets the dorvavio.security property to a wrapper script
 * and clears it afterwards, then reads the saved recovery words back through AtRest to answer the
 * word check.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.dorvavio.home.AtRest
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Recipes
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class GuideTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A Home whose Ollama address has nothing listening, so its model is never there. */
    private fun home() = HomeNode(HomeConfig(tmp.newFolder()).apply { ollama = "http://127.0.0.1:9" })

    private fun ComposeUiTest.next(label: String, then: String) {
        onNodeWithText(label).performClick()
        // There is no wait here, so each step's text must exist as soon as the click settles.
        onNodeWithText(then).assertExists()
    }

    @Test fun theWelcomeWalksItsFiveStepsWithRealFacts() = runComposeUiTest {
        val node = home()
        // Gives the "Three things to try" step recipes it can run through "Run it here".
        Recipes.addTemplates(node.config)
        var done = false
        setContent {
            DorvavioTheme {
                CompositionLocalProvider(LocalGuide provides GuideState(node.config.dir)) {
                    // The welcome reads its facts through foundOnHome(node); done is set only by
                    // the finishing callback.
                    WelcomeScreen(node.config, { foundOnHome(node) }, false) { done = true }
                }
            }
        }
        // The stock take reveals its checks one by one, then offers to look again.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Look again").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Here's what this computer has.").assertExists()
        next("Next", "What Chief may use.")
        onNodeWithText("This computer is your Home").assertExists()
        next("Next", "This computer is your Home.")
        next("Next", "Three things to try.")
        onNodeWithText("Run it here").performClick()
        // The recipe's output, beginning "Name: ", must appear within 20 s before moving on.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Name: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        next("Next", "Finding your way.")
        onNodeWithText("Open Dorvavio Home").performClick()
        assertTrue(done)
    }

    /**
     * try/finally wraps the whole compose run, so the property is cleared even when the walk
     * fails.
     */
    @Test fun closingTheWelcomeWithSetupPendingWalksTheTour() = try {
        // The recovery key step keeps its key in the `security` stand-in, with a store of its own.
        val store = tmp.newFolder().path
        val script = tmp.newFile("security").apply { setExecutable(true) }
        // The wrapper gives the tool its own state folder through DORVAVIO_STUB_STATE and passes
        // every argument to stubs/bin/security, resolved from the working directory.
        script.writeText("#!/bin/sh\nDORVAVIO_STUB_STATE='$store' exec '${File("stubs/bin/security").absolutePath}' \"$@\"\n")
        System.setProperty("dorvavio.security", script.path)
        walkTheTour()
    } finally {
        System.clearProperty("dorvavio.security")
    }

    private fun walkTheTour() = runComposeUiTest {
        val node = home().start()
        val config = node.config
        val guide = GuideState(config.dir)
        // The lambda computes setupPending for this started node with no helper, so closing the
        // welcome finds setup pending and opens the tour.
        val screens = Screens(Launch(welcome = true, tour = null), guide) { setupPending(config, node, null) }
        setContent {
            DorvavioTheme {
                CompositionLocalProvider(LocalGuide provides guide, LocalNavigator provides screens.nav) {
                    Box {
                        // Both screens share one Box; the tour draws whenever screens.tour is
                        // non-null, and welcomeDone is what moves from one to the other.
                        if (screens.welcome) WelcomeScreen(config, { look(node, null) }, true, screens::welcomeDone)
                        screens.tour?.let { Tour(config, node, null, it, screens) }
                    }
                }
            }
        }
        // Closing the welcome marks it seen and starts the tour at the phone step.
        next("Close", "📱 Your phone")
        assertTrue(guide.welcomeSeen)
        next("Skip for now", "🧠 The model")
        // Back returns to the previous step; skipping again lands on the model step once more.
        next("Back", "📱 Your phone")
        next("Skip for now", "🧠 The model")
        next("Skip for now", "🔑 Your recovery key")
        // Saving the key readies its step.
        onNodeWithText("Show me the recovery key").performClick()
        // The key must exist after "Show me the recovery key"; a null fails the test here.
        val words = AtRest.of(config.dir).words()!!
        // positions gives two 0-based indexes into the words, while the fields are labelled from
        // 1, hence the +1.
        val (a, b) = RecoveryCheck.positions(words)
        onNodeWithText("Word ${a + 1}").performTextInput(words[a])
        onNodeWithText("Word ${b + 1}").performTextInput(words[b])
        next("I have saved my recovery key", "✓ You've saved your recovery key.")
        next("Next", "🖥️ Helpers")
        onNodeWithText("Done").performClick()
        // Done ends the tour: screens.tour becomes null and no step counter remains on screen.
        assertEquals(null, screens.tour)
        onNodeWithText("Step", substring = true).assertDoesNotExist()
    }
}
