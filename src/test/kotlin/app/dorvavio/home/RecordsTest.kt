/*
 * Covers the record keeping: the command log, its grouping and failure states, handoff attention,
 * recipe runs, and reading the team from Chief's handshake. Every record is written to and read
 * back from a temporary folder.
 */
package app.dorvavio.home

import app.dorvavio.homeapp.Actions
import app.dorvavio.homeapp.AsksGroupingSource
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordsTest {
    /**
     * JUnit 4 makes a new instance for each test, so each test gets its own folder.
     */
    private val dir = Files.createTempDirectory("records").toFile()

    @Test
    fun aFailureFixedLaterNoLongerNeedsYou() {
        val log = CommandLog(dir)
        log.append(Command("/status", "phone", 1_000, "❌ Chief couldn't reach mini", "bad"))
        log.append(Command("/disk", "phone", 1_500, "Disk full", "bad"))
        // The subject ignores case, so this good /Status answer supersedes the earlier failed
        // /status.
        log.append(Command("/Status", "Dorvavio Home window", 2_000, "All is well", "good"))
        val commands = CommandLog(dir).all()

        // latest keeps the newest command for each subject, newest first, and counts the older
        // ones. Here /status at 2,000 has 1 earlier, and /disk at 1,500 has none.
        assertEquals(listOf(2_000L to 1, 1_500L to 0), CommandLog.latest(commands).map { it.command.at to it.earlier })
        // Only /disk still needs the owner, because the newest /status is good.
        assertEquals(listOf(1_500L), Actions.needsYou(commands, emptyList(), 3_000).map { it.at })
        // recent holds only the good 2,000 entry; the failed /disk is not listed there.
        assertEquals(listOf(2_000L), Actions.recent(commands, emptyList(), emptyList(), 3_000).map { it.at })
    }

    @Test
    fun subjectsAndStates() {
        // Surrounding spaces and letter case don't change the subject.
        assertEquals(CommandLog.subject("/status"), CommandLog.subject(" /Status "))
        assertEquals("bad", CommandLog.stateOf("Couldn't reach mini"))
        assertEquals("good", CommandLog.stateOf("Disk: 80 GB free"))
        assertTrue(CommandLog.windowAskable("/update check"))
        // An ask with a <name> placeholder can't be asked from the window.
        assertFalse(CommandLog.windowAskable("/run <name>"))
        val asks = listOf("/update", "/Update check", "/run a b").map { Command(it, "phone", 1, "", "good") }
        // /update and /Update check are counted together under /update check, and /run a b is
        // counted under /run.
        assertEquals(mapOf("/update check" to 2, "/run" to 1), AsksGroupingSource(asks).eachCount())
        val failed = Command("/disk", "phone", 1, "❌ no disk", "bad")
        // A bad command shows FAILED, with its outcome as the reason. A good one has no reason.
        assertEquals("FAILED" to "❌ no disk", CommandLog.state(failed) to CommandLog.reason(failed))
        assertNull(CommandLog.reason(failed.copy(state = "good")))
    }

    @Test
    fun attentionBranches() {
        // now is day 10 in milliseconds, so subtracting 4 days still leaves a positive time.
        val now = 10L * 24 * 3_600_000
        val run = Handoff.Past("h1", now - 1_000, "Fix the build", null, false, false, "", null)
        // Not done means running. Done with a result means to look at. Failed, or a result with a
        // 🛑 line, means the owner is needed. Done four days ago means folded.
        assertEquals(Handoff.Attention.RUNNING, run.attentionAt(now))
        assertEquals(Handoff.Attention.TO_LOOK_AT, run.copy(done = true, result = "✅ merged").attentionAt(now))
        assertEquals(Handoff.Attention.NEEDS_YOU, run.copy(done = true, failed = true).attentionAt(now))
        assertEquals(Handoff.Attention.NEEDS_YOU, run.copy(done = true, result = "tried\n🛑 which branch?").attentionAt(now))
        assertEquals(Handoff.Attention.FOLDED, run.copy(done = true, at = now - 4L * 24 * 3_600_000).attentionAt(now))

        Handoff.folder = File(dir, "handoffs").apply { mkdirs() }
        // A handoff is written straight to the folder; strike then folds it, and the fold is still
        // there when the folder is read again.
        File(Handoff.folder, "h2.properties").writeText("at=$now\nbrief=Fix it\ndone=true\n")
        Handoff.strike(Handoff.recent(12).single())
        assertEquals(Handoff.Attention.FOLDED, Handoff.recent(12).single().attentionAt(now))
    }

    @Test
    fun recipesGiveTextAPageOrAProblem() {
        val config = HomeConfig(dir)
        Recipes.addTemplates(config)
        // The broken recipe writes to stderr and exits with 2. Its problem text is the ask plus
        // the stderr line.
        File(dir, "recipes/broken.sh").writeText("echo nothing here >&2\nexit 2\n")
        val recipes = Recipes.all(config).associateBy { it.name }

        assertEquals(listOf("/machine"), recipes.getValue("machine").asks)
        assertTrue(Recipes.run(recipes.getValue("machine")).text!!.contains("Memory: "))
        assertTrue(Recipes.run(recipes.getValue("busy")).html!!.contains("<table>"))
        assertEquals("/broken failed: nothing here", Recipes.run(recipes.getValue("broken")).problem)
    }

    @Test
    fun teamFromTheHandshake() {
        val entry = InventoryEntry("mini", Facts(cpu = "M2"), setOf("general", "ios"), repos = listOf("a", "b"))
        // The team arrives as a JSON string inside the handshake map, and repos is given as a
        // string.
        val team = JSONArray().put(
            JSONObject().put("name", "mini").put("host", "100.64.0.2").put("state", "up").put("build", "abc1234")
                .put("skills", "general,ios").put("repos", "2").put("entry", entry.toJson()),
        )
        val member = teamOf(mapOf("name" to "Chief", "team" to team.toString())).single()

        assertEquals(listOf("mini", "up", "abc1234", "2"), listOf(member.name, member.state, member.build, member.repos))
        assertEquals(entry, member.entry)
        // A team value that isn't valid JSON gives an empty list.
        assertTrue(teamOf(mapOf("team" to "not json")).isEmpty())
    }
}
