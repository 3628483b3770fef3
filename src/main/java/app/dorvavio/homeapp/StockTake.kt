/*
 * Turns a machine's facts, a Found summary or another machine's inventory entry into an ordered
 * list of titled checks, each with a result line and a found flag. It also renders those lists as
 * plain text and supplies the guide's page titles and map lines. Both checks and machineChecks
 * begin with factChecks, so this computer and the other machines share the same leading rows and
 * then add their own. The same now value is passed through to the backup verdict and state. No
 * state is kept between calls.
 */
package app.dorvavio.homeapp

import app.dorvavio.home.Backup
import app.dorvavio.home.BackupFact
import app.dorvavio.home.Facts

// The guided stock-take: checks of this computer and of the Home's other
// machines, their text form, and the guide's map page.
//
// Pure: the renderers map facts to checks and checks to text.
public object StockTake {

    /**
     * The found flag defaults to true, and text shows it as ✓, or as – when false.
     */
    public data class Check(val title: String, val result: String, val found: Boolean = true)

    // The page titles of the guide, in order.
    public val STEPS: List<String> =
        listOf("Taking stock", "What Chief may use", "Your ensemble", "Try it", "Finding your way")

    // Major and minor only: "3.12.1" becomes "3.12".
    private fun ver(v: String): String = v.split('.').take(2).joinToString(".")
    /**
     * For example, plural(1, "machine") gives "1 machine" and plural(3, "machine") gives "3
     * machines"; pass many when adding an s is wrong.
     */
    private fun plural(n: Int, one: String, many: String = "${one}s"): String =
        "$n " + if (n == 1) one else many

    /**
     * The first five rows are always added, and each is found only when something was read. The
     * memory, disk and backup rows appear only when their data is present.
     */
    private fun factChecks(facts: Facts, backup: BackupFact?, now: Long): List<Check> {
        val out = mutableListOf<Check>()
        // The fact rows in a fixed order: chip, system, build tools, GPU,
        // languages, memory, disks, and last the backup.
        val chip = listOfNotNull(
            facts.cpu, facts.cores?.let { "$it cores" }, facts.ramGb?.let { "$it GB memory" },
        ).joinToString(" · ")
        // The chip row is empty only when cpu, cores and ramGb are all null. With cpu null, 8
        // cores and 16 GB, it reads "8 cores · 16 GB memory".
        out += Check("Chip and memory", chip.ifEmpty { "Couldn't be read" }, chip.isNotEmpty())

        val os = listOfNotNull(facts.os, facts.arch).joinToString(" · ")
        out += Check("System", os.ifEmpty { "Couldn't be read" }, os.isNotEmpty())

        val tools = listOfNotNull(
            facts.xcode?.let { "Xcode ${ver(it)}" },
            if (facts.androidSdk != null) "Android SDK" else null,
            facts.docker?.let { "Docker ${ver(it)}" },
        )
        out += Check(
            "Build tools",
            tools.joinToString(", ").ifEmpty { "None found: no Xcode, Android SDK or Docker" },
            tools.isNotEmpty(),
        )

        // Only a GPU whose vendor is exactly "nvidia" counts, and the first match is shown; any
        // other GPU leaves this row not found.
        val nvidia = facts.gpus.firstOrNull { it.vendor == "nvidia" }
        out += Check(
            "A GPU for models",
            nvidia?.model ?: "None here: models run on another machine",
            nvidia != null,
        )

        val languages = listOfNotNull(
            facts.python?.let { "Python ${ver(it)}" },
            facts.node?.let { "Node ${ver(it)}" },
            facts.cargo?.let { "Rust ${ver(it)}" },
            facts.uv?.let { "uv ${ver(it)}" },
        )
        out += Check(
            "Languages",
            languages.joinToString(", ").ifEmpty { "No Python or Node found" },
            languages.isNotEmpty(),
        )

        // The values are tenths of a GB. Free and total are truncated by integer division, so 57
        // and 160 give "5 of 16 GB available". Swap keeps one decimal, so 23 gives "2.3 GB in
        // swap", and the swap part is left out at zero.
        facts.memory?.let { mem ->
            val line = "${mem.freeGb10 / 10} of ${mem.totalGb10 / 10} GB available" +
                if (mem.swapUsedGb10 > 0) " · ${mem.swapUsedGb10 / 10}.${mem.swapUsedGb10 % 10} GB in swap" else ""
            out += Check("Memory now", line)
        }
        if (facts.disks.isNotEmpty()) {
            val line = facts.disks.joinToString(" · ") { "${it.mount} ${it.freeGb} GB free of ${it.sizeGb}" }
            // A disk with less than a tenth of its size free is close to full.
            val closeToFull = facts.disks.any { it.sizeGb != 0L && it.freeGb * 10 < it.sizeGb }
            // One close-to-full disk is enough to mark the whole row not found, and a disk of size
            // 0 never counts. For example, 40 GB free of 500 gives 400 < 500, so that disk is
            // close to full.
            out += Check("Disks", line, found = !closeToFull)
        }
        // The backup verdict without its two leading characters; found only
        // when the backup's state is "ok".
        backup?.let { b ->
            out += Check(
                "Backup",
                Backup.verdict(b, now).drop(2).trim(),
                found = Backup.state(b, now) == "ok",
            )
        }
        return out
    }

    // The stock-take of this machine: its facts, then repos, sessions,
    // recipes, Chief and the other machines.
    public fun checks(
        f: Found, facts: Facts, backup: BackupFact? = null, now: Long = System.currentTimeMillis(),
    ): List<Check> {
        val out = mutableListOf<Check>()
        // This computer's backup fact is passed in separately, unlike machineChecks, which reads
        // it from the entry.
        out += factChecks(facts, backup, now)

        // Each repo folder shows as its name count and path, and the row is found only when
        // repoCount is above zero.
        out += Check(
            "Repos",
            if (f.repoCount == 0) "None in the usual folders (~/CLOUD/github, ~/Developer, ~/src…)"
            else Welcome.list(f.repoFolders.map { "${it.names.size} in ${it.path}" }, 3),
            f.repoCount > 0,
        )
        // The running count covers only the sessions listed here, so it can never exceed the total
        // shown.
        out += Check(
            "Claude Code sessions",
            if (f.sessions.isEmpty()) "None today"
            else "${f.sessions.size} today, ${f.sessions.count { it.running }} running now",
            f.sessions.isNotEmpty(),
        )
        out += Check(
            "Recipes",
            if (f.recipes.isEmpty()) "None yet"
            else "${f.recipes.size}: " + Welcome.list(f.recipes.map { it.ask }, 5),
            f.recipes.isNotEmpty(),
        )
        // f.home is checked before f.connected, so the home machine is always found and pairing
        // only changes its wording. A connected machine that isn't the home names Chief and, when
        // known, the machine Chief runs on.
        when {
            f.home -> out += Check(
                "Chief",
                "Runs on this computer" + if (f.connected) ", paired with your phone" else "; your phone isn't paired yet",
            )
            f.connected -> out += Check(
                "Chief",
                f.chief + (f.chiefMachine?.let { " on $it" } ?: "") + " directs this computer",
            )
            else -> out += Check("Chief", "Not connected to a Home yet", found = false)
        }
        out += Check(
            "Other machines",
            if (f.machines.isEmpty()) "None known yet"
            else "${plural(f.machines.size, "machine")}: " + Welcome.list(f.machines.map { it.name }, 5),
            f.machines.isNotEmpty(),
        )
        return out
    }

    // The stock-take of another Home machine, read from its inventory entry:
    // its facts, then repos, recipes and build.
    public fun machineChecks(m: Machine, now: Long = System.currentTimeMillis()): List<Check> {
        // With no inventory entry, the result is this single not-found row. Its wording depends on
        // whether the state is "away".
        val entry = m.entry
            ?: return listOf(
                Check(
                    "Inventory",
                    if (m.state == "away") "Away, and it hasn't described itself to Chief yet"
                    else "It hasn't described itself to Chief yet (it needs a newer build)",
                    found = false,
                )
            )
        val out = mutableListOf<Check>()
        // Other machines' rows follow the same order as this computer's, with the backup taken
        // from the entry's own facts.
        out += factChecks(entry.facts, entry.facts.backup, now)
        out += Check(
            "Repos",
            if (m.repos > 0) "${plural(m.repos, "repo")} checked out" else "None checked out",
            m.repos > 0,
        )
        out += Check(
            "Recipes",
            if (entry.recipes.isEmpty()) "None"
            else "${entry.recipes.size}: " + Welcome.list(entry.recipes.map { it.command }, 5),
            entry.recipes.isNotEmpty(),
        )
        // The build is cut to its first seven characters, and a shorter string is kept whole.
        out += Check(
            "Dorvavio Home build",
            entry.build?.take(7) ?: "not reported",
            entry.build != null,
        )
        return out
    }

    // The result as text: plain lines, one section per machine.
    public fun text(
        machine: String,
        checks: List<Check>,
        others: List<Pair<String, List<Check>>> = emptyList(),
    ): String {
        // A blank machine name becomes "this computer". This machine's section comes first, then
        // the others in the order given, with a blank line between sections. For example,
        // Check("System", "macOS") renders as "✓ System: macOS".
        val sections = (listOf((machine.ifBlank { "this computer" }) to checks) + others)
            .map { (name, cs) ->
                (listOf("Stock-take of $name") +
                    cs.map { c -> (if (c.found) "✓" else "–") + " ${c.title}: ${c.result}" })
                    .joinToString("\n")
            }
        return sections.joinToString("\n\n")
    }

    // The guide's map: one line each, and "Guide" last.
    public fun map(home: Boolean): List<Pair<String, String>> = listOf(
        "The sentence at the top" to
            "How things stand, in one line. Yellow means something waits on you; red means something failed.",
        "The machines" to
            "Chief above each machine it directs. Click one for its directory; on this computer every build tool and recipe has a switch.",
        "Update all machines" to
            "Under Machines: brings every machine to the latest merged code, when one is behind. The same as /update in Chief of Staff.",
        "Front page" to
            "Go → Front page (⌘1), the ↑ Front page button once you've scrolled, or Open Dorvavio Home in the menu-bar compass: back to the top from anywhere.",
        "The rows" to ((if (home) "Your phone, helpers, commands, recipes, the model and folders"
                       else "Commands, handoffs, Claude Code, recipes and folders")
            + ": one line each, opening on click. Each shows the one fact that matters while closed."),
        "Ask Dorvavio Home (⌘K)" to
            "Type a question about the app, or \"run /machine\". Answers come from its own docs and from what this computer has now.",
        "Guide" to
            "This sequence, any time: the Guide button at the top, or Help → Guide. It takes stock afresh each time.",
    )
}
