/*
 * Runs the window's ask and helper-joining paths against real HomeNode and HelperServer instances,
 * each kept in its own temporary folder. Each test reads the outcome back from the command log,
 * from the shared text states, or from foundOnHome.
 */
package app.dorvavio.home

import androidx.compose.runtime.mutableStateOf
import app.dorvavio.homeapp.Actions
import app.dorvavio.homeapp.addHelperFromCode
import app.dorvavio.homeapp.askAndCount
import app.dorvavio.homeapp.foundOnHome
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ChiefTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun asksFromTheWindowLandInTheLog() = runBlocking {
        val dir = tmp.newFolder()
        File(dir, "recipes").mkdirs()
        // The recipe's header line ties it to the /hi ask, and its body prints the reply the test
        // expects.
        File(dir, "recipes/hi.sh").writeText("# asks: /hi\necho hello there\n")
        val node = HomeNode(HomeConfig(dir))
        val asked = mutableStateOf(0)
        askAndCount(node, "/hi", asked)
        askAndCount(node, "/nonsense", asked)
        val log = CommandLog(dir).all()
        // Both asks are counted, including the one that matches no recipe.
        assertEquals(2, asked.value)
        assertEquals("hello there" to "good", log.single { it.text == "/hi" }.let { it.outcome to it.state })
        // The unknown ask ends up among the things that need the owner.
        assertTrue(Actions.needsYou(log, emptyList()).single().full.contains("/nonsense"))
    }

    @Test fun aBadCodeStaysWithTheReason() = runBlocking {
        val code = mutableStateOf("not-a-code")
        val said = mutableStateOf("")
        addHelperFromCode(HomeNode(HomeConfig(tmp.newFolder())), code, said, mutableStateOf(emptyList()))
        // On a bad code the field keeps what was typed, so the user can correct it, and the reason
        // goes to said.
        assertEquals("not-a-code", code.value)
        assertTrue(said.value, said.value.startsWith("Couldn't add it: that isn't a helper's code"))
    }

    @Test fun aHomeAndAHelperMeet() = runBlocking {
        val helperConfig = HomeConfig(tmp.newFolder()).apply { helperPort = 0 }
        val helper = HelperServer(helperConfig).start()
        val node = HomeNode(HomeConfig(tmp.newFolder())).start()
        val code = mutableStateOf(helper.joinCode)
        val said = mutableStateOf("")
        addHelperFromCode(node, code, said, mutableStateOf(emptyList()))
        // Success leaves said empty and clears the code field. said is passed as the failure
        // message, so a failing run prints the reason.
        assertEquals(said.value, "", code.value)
        val m = foundOnHome(node).machines.single()
        assertEquals(helper.name to "up", m.name to m.state)
        assertNotNull(m.entry)
        // The helper keeps Chief's hello across a restart.
        assertEquals("Chief", HelperServer(helperConfig).status.value.chief)
    }
}
