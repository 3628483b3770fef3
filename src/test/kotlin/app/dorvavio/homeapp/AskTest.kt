/*
 * Checks how Ask turns a question into search terms, matching panels, suggested actions and cited
 * sources, and then drives the AskBox composable end to end. The pure tests call Ask's functions
 * directly against one fixed Found for a Home named Chief with a single recipe. The UI test types
 * two questions into the box. It records every AskAction the box hands to its callback, so it can
 * tell which actions leave the box and which ones run inside it.
 */
package app.dorvavio.homeapp

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipes
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class AskTest {
    /**
     * One FoundRecipe whose first argument is /machine; the box test's "run /machine" question and
     * its "Run /machine" button depend on it.
     */
    private val home = Found(true, "Chief", recipes = listOf(FoundRecipe("/machine", "This computer", "machine")))

    @Test fun answersFromTheBundledDocs() {
        // The staff-machine question must cite the onboarding doc's Helpers section first and
        // suggest only opening the Helpers panel. The box test below and DeskTest expect the same
        // outcome through the UI.
        val a = Ask.answer("how do I add a staff machine?", Corpus.bundled(), home)
        assertEquals("docs/onboarding.md › Helpers", a.sources.first())
        assertEquals(listOf<AskAction>(AskAction.OpenPanel(Panel.HELPERS)), a.actions)
    }

    @Test fun stemsPluralsButSparesShortWords() {
        // "entries" must become "entry" and "machines" must become "machine", while "class",
        // "status" and "thing" come back unchanged, so stem must not strip a trailing s from every
        // word.
        assertEquals(listOf("entry", "machine", "class", "status", "thing"),
            listOf("entries", "machines", "class", "status", "thing").map(Ask::stem))
    }

    @Test fun everydayWordsAlsoSearchAsTheAppsOwn() {
        // "my" yields no term, "laptops" is stemmed to laptop, and the everyday word then adds the
        // app's own word, helper, after it.
        assertEquals(listOf("laptop", "helper"), Ask.terms("my laptops"))
    }

    @Test fun panelsAreTheBestAndRunnersUpWithinOne() {
        // A clear winner comes back alone, even when another panel's word such as recipe appears.
        // Two near-equal panels both come back in either order, hence toSet. A question with no
        // panel words gives an empty list.
        assertEquals(listOf(Panel.HELPERS), Ask.panels("add a staff laptop and a recipe", true))
        assertEquals(setOf(Panel.RECIPES, Panel.FOLDERS), Ask.panels("recipe folder", true).toSet())
        assertEquals(emptyList<Panel>(), Ask.panels("add", true))
    }

    @Test fun atMostTwoRecipesAndTheyComeFirst() {
        val f = Found(true, "Chief", recipes = listOf("a", "b", "c").map { FoundRecipe("/$it", it, it) })
        // Three recipe words are asked but only the first two become Run actions, in the order
        // asked and ahead of the tour action; /c is dropped.
        assertEquals(listOf("Run /a", "Run /b", "Open the setup tour"), Ask.actions("/a /b /c and the setup tour", f).map { it.label })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun theBoxAnswersRunsRecipesHereAndHandsOnTheRest() = runComposeUiTest {
        // The final size check relies on this list: running /machine must not reach it.
        val acted = mutableListOf<AskAction>()
        // Nothing listens on this loopback port, so the model's wording never lands.
        val config = HomeConfig(Files.createTempDirectory("ask").toFile()).apply { ollama = "http://127.0.0.1:9" }
        // Fills the fresh data folder with the template recipes, so the box has recipes it can
        // run.
        Recipes.addTemplates(config)
        setContent { AskBox(config, true, { home }, { acted += it }) }
        onNodeWithText("Ask about your home's settings…").performTextInput("how do I add a staff machine?")
        onNodeWithText("Ask").performClick()
        // The answer arrives asynchronously, so the test polls until the cited source shows.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("From: docs/onboarding.md › Helpers", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Open Helpers").performClick()
        assertEquals(listOf<AskAction>(AskAction.OpenPanel(Panel.HELPERS)), acted)

        // Clear empties the box before the second question is typed.
        onNodeWithText("Clear").performClick()
        onNodeWithText("Ask about your home's settings…").performTextInput("run /machine")
        onNodeWithText("Ask").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Run /machine").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Run /machine").performClick()
        // Output beginning "Name: " shows the recipe ran and its result rendered inside the box.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Name: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Still only the OpenPanel action from the first question: the recipe run was handled in
        // the box and not handed on.
        assertEquals(1, acted.size)
    }
}
