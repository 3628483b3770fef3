/*
 * Composes the full Desk over a real, started HomeNode in a temporary data folder and clicks
 * through its cards. The tests cover recipe runs and failures, adding a helper by join code,
 * pulling a model from the Ollama stub, adding the template recipes, asking a question and
 * bringing back hints. desk() builds each fixture and returns the Screens whose navigator the
 * composition uses, so a test can call into it. click scrolls before clicking because cards may
 * sit off-screen. see polls for up to 20 s because runs and network calls finish off the UI
 * thread.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.dorvavio.home.Handoff
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Recipes
import app.dorvavio.stubs.startOllamaStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class DeskTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The header line declares the ask word /hi. HomeNode.askFromWindow matches an ask's first
     * word against recipe asks, ignoring case, and the echoed "hello there" becomes the outcome.
     */
    private val hi = "hi" to "# asks: /hi\necho hello there\n"

    /** A Home with these recipes, its desk composed as the program joins it behind the licence. */
    private fun ComposeUiTest.desk(vararg recipes: Pair<String, String>, set: HomeConfig.() -> Unit = {}): Screens {
        val dir = tmp.newFolder()
        // Handoff.folder is global, so each test points it inside its own temporary folder.
        Handoff.folder = File(dir, "handoffs")
        File(dir, "recipes").mkdirs()
        for ((name, script) in recipes) File(dir, "recipes/$name.sh").writeText(script)
        // set lets a test change the config before the node starts, for example the Ollama address
        // and model.
        val config = HomeConfig(dir).apply(set)
        // Starting registers the node as Chief.node, follows the connector setting and begins
        // greeting helpers every 10 s.
        val node = HomeNode(config).start()
        val guide = GuideState(dir)
        // The trailing lambda answers false where other tests pass setupPending, so these desks
        // never see setup as pending.
        val screens = Screens(Launch(false, null), guide) { false }
        setContent {
            // Desk reads LocalGuide and LocalNavigator; the null goes where StaffDeskTest passes
            // its HelperServer.
            DorvavioTheme { CompositionLocalProvider(LocalGuide provides guide, LocalNavigator provides screens.nav) { Desk(config, node, null, screens) } }
        }
        return screens
    }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    private fun ComposeUiTest.see(text: String, substring: Boolean = false) = waitUntil(timeoutMillis = 20_000) {
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aRecipeWordPressedInActionsLandsInTodayWithItsAnswer() = runComposeUiTest {
        desk(hi)
        click("/hi")
        see("hello there")
        // A run whose outcome has no bad line must not be tagged as needing attention.
        onNodeWithText("NEEDS YOU").assertDoesNotExist()
    }

    @Test fun aFailedAskNeedsYouAndSaysSoInTheHeadline() = runComposeUiTest {
        // The script writes to stderr and exits 3. The test expects the headline count, the NEEDS
        // YOU tag and the failure text carrying the stderr line.
        desk("oops" to "# asks: /oops\necho broken >&2\nexit 3\n")
        click("/oops")
        see("1 thing needs you.")
        see("NEEDS YOU")
        see("/oops failed: broken", substring = true)
    }

    @Test fun aHelpersCodeMakesAMemberTileWithItsDirectory() = runComposeUiTest {
        // Port 0 lets the system choose a free port; start records the bound URL, so joinCode
        // carries the real port.
        val helperConfig = HomeConfig(tmp.newFolder()).apply { helperPort = 0 }
        File(helperConfig.dir, "recipes").mkdirs()
        // This recipe exists only in the helper's folder, so seeing /onlyonthehelper proves the
        // tile shows the inventory the helper returned in its hello.
        File(helperConfig.dir, "recipes/only.sh").writeText("# asks: /onlyonthehelper\necho hi\n")
        val helper = HelperServer(helperConfig).start()
        desk(hi)
        click("Helpers")
        // Helpers.add decodes the code, greets the helper and writes it to helpers.json only after
        // the helper answers.
        onNodeWithText("The staff machine's code").performScrollTo().performTextInput(helper.joinCode)
        click("Add")
        see("✓ Added.", substring = true)
        click("Machines")
        // The helper's tile: on this box as Chief, or at its address when the names differ.
        val tile = hasText("Same box as Chief", substring = true) or hasText("127.0.0.1", substring = true)
        waitUntil(timeoutMillis = 20_000) { onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() }
        // Either tile shape may be shown, so the test clicks the first node that matches.
        onAllNodes(tile)[0].performScrollTo().performClick()
        see("/onlyonthehelper")
    }

    @Test fun theModelCardPullsWithProgressThenAnswers() = runComposeUiTest {
        val ollama = startOllamaStub(0, tmp.newFolder())
        try {
            // Points the node at the stub's actual port and asks for a model named tiny.
            desk { this.ollama = "http://127.0.0.1:${ollama.address.port}"; model = "tiny" }
            click("Model")
            see("Pull tiny")
            click("Pull tiny")
            see("pulling sha256:", substring = true)
            see("✓ tiny is here.")
            click("Ask it")
            // The stub answers by repeating the question it received.
            see("You asked: \"What can you help me with at home?\"", substring = true)
        } finally {
            // Stopping in finally closes the stub's server even when a wait times out.
            ollama.stop(0)
        }
    }

    @Test fun theRecipesCardRunsHereAndAddsTheEverydaySet() = runComposeUiTest {
        desk(hi)
        click("Recipes")
        click("Run here")
        see("hello there")
        click("Add the everyday set")
        // Every template's ask must appear, and once they are all there the add button disappears.
        for (t in Recipes.TEMPLATES) see("/${t.name}")
        onNodeWithText("Add the everyday set").assertDoesNotExist()
    }

    @Test fun askingHowToAddAStaffMachineOpensHelpers() = runComposeUiTest {
        desk(hi)
        click("Ask Dorvavio Home")
        onNodeWithText("Ask about your home's settings…").performScrollTo().performTextInput("how do I add a staff machine?")
        click("Ask")
        see("From: docs/onboarding.md › Helpers", substring = true)
        // The Helpers panel is not open yet, so the panel appears only through the answer's
        // action.
        onNodeWithText("The staff machine's code").assertDoesNotExist()
        click("Open Helpers")
        see("The staff machine's code")
    }

    @Test fun showHintsAgainBringsADismissedHintBackInAnOpenRow() = runComposeUiTest {
        val screens = desk(hi)
        // getValue throws if Hints.MORE has no text, which fails the test early.
        val hint = Hints.TEXT.getValue(Hints.MORE)
        click("More")
        // Picks the "Got it" whose sibling is this hint, since other hints on screen can have
        // their own "Got it".
        onNode(hasText("Got it") and hasAnySibling(hasText(hint))).performScrollTo().performClick()
        onNodeWithText(hint).assertDoesNotExist()
        // runOnIdle calls resetHints on the UI thread once composition has settled.
        runOnIdle { screens.resetHints() }
        see(hint)
    }
}
