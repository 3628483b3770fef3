/*
 * Checks the pure rules that turn machine facts into verdicts: load levels, backup age, shared
 * skill tags and directory lines. It also takes one stock take on the computer running the test.
 */
package app.dorvavio.home

import app.dorvavio.homeapp.Found
import app.dorvavio.homeapp.StockTake
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MachineTest {
    /**
     * Builds a load reading with the given CPU, memory and GPU percentages. The GPU defaults to
     * -1, and the first field is 0.
     */
    private fun at(cpu: Int, mem: Int, gpu: Int = -1) = LoadNow.verdict(LoadNow(0, cpu, mem, gpu = gpu))

    /**
     * Levels are 0 below 80%, 1 from 80% to 94%, and 2 from 95%. The detail names only the
     * readings that pushed the level up; at level 0 it lists both CPU and memory. A missing
     * reading, or -1 for both, gives no verdict.
     */
    @Test fun verdictLevelsTurnAt80And95AndNameTheirCause() {
        assertNull(LoadNow.verdict(null))
        assertNull(at(-1, -1))
        assertEquals(LoadNow.Verdict(0, "Room to spare", "CPU 79%, memory 10%"), at(79, 10))
        assertEquals(LoadNow.Verdict(1, "Busy", "CPU 80%"), at(80, 10))
        assertEquals(1, at(94, 10)!!.level)
        assertEquals(LoadNow.Verdict(2, "Full", "GPU 95%"), at(90, 10, gpu = 95))
    }

    @Test fun backupIsOkForADayDueForAWeekThenOverdue() {
        // now is day 100 in milliseconds, while BackupFact takes its time in seconds, hence the
        // division by 1,000.
        val now = 100L * 86_400_000
        fun state(ageSeconds: Long) = Backup.state(BackupFact(1, now / 1000 - ageSeconds), now)
        // One day old is still ok, one second more is due, up to seven days is due, and past that
        // is overdue. A count of 0 gives none.
        assertEquals("ok", state(86_400))
        assertEquals("due", state(86_401))
        assertEquals("due", state(7 * 86_400))
        assertEquals("overdue", state(7 * 86_400 + 1))
        assertEquals("none", Backup.state(BackupFact(0, 0), now))
        assertTrue(Backup.verdict(BackupFact(1, now / 1000 - 2 * 86_400), now).startsWith("⚠ "))
    }

    @Test fun aSwitchedOffTagIsLeftOutUntilSwitchedOn() {
        val config = HomeConfig(Files.createTempDirectory("dorvavio").toFile())
        val facts = Facts(xcode = "16.2", docker = "27.3.1")
        Inventory.setShared(config, facts, "tag:docker", false)
        // A HomeConfig made afresh on the same folder sees the switch, so setShared stores it on
        // disk.
        assertEquals(setOf("general", "ios"), Inventory.tags(facts, HomeConfig(config.dir).staffSkillsRaw))
        Inventory.setShared(config, facts, "tag:docker", true)
        assertEquals(setOf("general", "ios", "docker"), Inventory.tags(facts, config.staffSkillsRaw))
    }

    @Test fun directoryTagsTheLinesAMachineHasSwitchedOff() {
        val e = InventoryEntry("studio", Facts(xcode = "16.2", docker = "27.3.1", python = "3.12.1"), setOf("general", "docker"))
        // Keeps the lines whose tag this machine lacks. With general and docker switched on, only
        // Xcode is flagged.
        val off = Inventory.directory(e, 0).flatMap { it.lines }.filter { l -> l.tag?.let { it !in e.capabilities } == true }
        assertEquals(listOf("Xcode"), off.map { it.name })
    }

    @Test fun stockTakeReadsThisComputer() {
        // The first two checks must be found on whatever computer runs the tests.
        val checks = StockTake.checks(Found(true, "Chief"), Discovery.gather())
        assertEquals(listOf("Chip and memory", "System"), checks.take(2).map { it.title })
        assertTrue(checks.take(2).all { it.found })
    }
}
