package app.dorvavio.homeapp

import app.dorvavio.home.Backup
import app.dorvavio.home.BackupFact
import app.dorvavio.home.Build
import app.dorvavio.home.TeamMember
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object Ensemble {

    // -------------------------------------------------------------------
    // Team member
    // -------------------------------------------------------------------

    // Display words for skill tag codes, in the order tags are listed.
    private val TAG_WORDS = mapOf(
        "ios" to "iOS", "android" to "Android", "docker" to "Docker",
        "gpu" to "GPU", "general" to "general"
    )

    fun skills(tags: String): String {
        // "general" is dropped only when other tags exist, so "general,gpu" shows "GPU" but
        // "general" alone stays. Unknown codes sort last (index 99) in their input order, because
        // sortedBy is stable.
        val t = tags.split(',').map(String::trim).filter(String::isNotEmpty)
            .let { if (it.size > 1) it.filter { c -> c != "general" } else it }
            .sortedBy { TAG_WORDS.keys.indexOf(it).let { i -> if (i < 0) 99 else i } }
            .joinToString(", ") { TAG_WORDS[it] ?: it }   // unknown codes show raw, not dropped
        return t
    }

    fun member(
        t: TeamMember,
        me: Boolean,
        chiefBuild: String,
        chiefMachine: String?,
        // Defaults to the commit this app was built from.
        myBuild: String = Build.commit,
    ): Member {
        // The local machine is always treated as up and on its own build, whatever the team record
        // says.
        val state = if (me) "up" else t.state
        val build = if (me) myBuild else t.build

        val where = when {
            me -> "This computer"
            // The name comparison ignores case, and a null chiefMachine never matches.
            t.name.equals(chiefMachine, ignoreCase = true) -> "Same box as Chief"
            else -> t.host
        }

        // The update state decides first; comparing against Chief's build
        // only applies when no update is in progress or has failed.
        val out_of_date = setOf("failed", "waiting", "building", "restarting", "requested")
        // Branch order matters: "failed" and "waiting" are also in out_of_date, so they must be
        // tested before the generic "Updating" branch.
        val (tone, verdict) = when {
            state == "away" -> Tone.AWAY to "Away"
            // Any state other than "up" or "away", including an empty one, counts as not yet
            // checked.
            state != "up" -> Tone.AWAY to "Not checked yet"
            t.updateState == "no-updater" -> Tone.OK to "Up"
            t.updateState == "failed" -> Tone.BAD to "Update failed"
            t.updateState == "waiting" -> Tone.WARN to "Waiting for a session"
            t.updateState in out_of_date -> Tone.BUSY to "Updating"
            // The build mismatch is only flagged when both builds are known, so an empty build
            // never counts as behind.
            chiefBuild.isNotEmpty() && build.isNotEmpty() && build != chiefBuild ->
                Tone.WARN to "Not on Chief's build"
            chiefBuild.isEmpty() -> Tone.OK to "Up"
            else -> Tone.OK to "Up to date"
        }

        return Member(
            name = t.name,
            detail = listOf(where, skills(t.skills)).filter { it.isNotEmpty() }.joinToString(" · "),
            tone = tone,
            verdict = verdict,
            build = build,
            me = me,
            entry = t.entry,
            projects = t.repos.toIntOrNull() ?: 0,
            update = if (state == "up" && t.updateState in out_of_date) t.update else "",
        )
    }

    // -------------------------------------------------------------------
    // Backup
    // -------------------------------------------------------------------

    fun backupLine(
        b: BackupFact,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pair<String, Tone> {
        val tone = when (Backup.state(b, now)) {
            "ok" -> Tone.OK
            "due" -> Tone.WARN
            else -> Tone.BAD
        }
        // The tone is still computed from Backup.state even when there is no backup or no known
        // last run.
        if (b.count == 0) return "No backup" to tone
        if (b.last == 0L) return "Backup: last run not known" to tone
        // Backup.last is in epoch seconds while now is in milliseconds, so now is divided by 1000
        // before subtracting.
        val ago = now / 1000 - b.last
        val agoLabel = when {
            // Minutes round up below 90 minutes, so 61 seconds shows "2 min". Hours round to the
            // nearest hour below two days, so 5400 s shows "2 hours". Beyond that, days round
            // down.
            ago < 5400 -> "${(ago + 59) / 60} min"
            ago < 172800 -> "${(ago + 1800) / 3600} hours"
            else -> "${ago / 86400} days"
        }
        // The time is formatted in the zone chosen by Backup.zoneOf, which may differ from the
        // device zone passed in.
        val at = Instant.ofEpochSecond(b.last).atZone(Backup.zoneOf(b, zone))
            .format(DateTimeFormatter.ofPattern("EEE d MMM HH:mm"))
        return "Backup $at ($agoLabel ago)" to tone
    }

    // -------------------------------------------------------------------
    // Headline: the one sentence
    // -------------------------------------------------------------------

    private fun plural(n: Int, one: String, many: String = "${one}s") = "$n ${if (n == 1) one else many}"

    fun headline(v: EnsembleView, needs: List<ActionItem> = emptyList()): Headline {
        val issues = v.issues
        val away = v.members.filter { it.tone == Tone.AWAY }
        val who = "${v.chief} on ${v.chiefMachine}" +
            (if (v.members.isEmpty()) "" else ", with ${plural(v.members.size, "machine")}")

        // The first matching case wins, so machine issues hide pending action items. Away machines
        // only show when nothing else needs attention.
        return when {
            // Updating wins over everything else.
            v.updating > 0 -> Headline(
                "Updating ${plural(v.updating, "machine")}.",
                "Each one pulls main, builds and restarts itself.",
                Tone.BUSY,
            )
            // The tone is BAD if any issue is BAD, otherwise WARN.
            issues.isNotEmpty() -> Headline(
                "${plural(issues.size, "machine")} need${if (issues.size == 1) "s" else ""} you.",
                issues.joinToString(" · ") { it.title },
                if (issues.any { it.tone == Tone.BAD }) Tone.BAD else Tone.WARN,
            )
            // At most three action items are named.
            needs.isNotEmpty() -> Headline(
                "${plural(needs.size, "thing")} need${if (needs.size == 1) "s" else ""} you.",
                needs.take(3).joinToString(" · ") {
                    // A handoff asks; anything else has failed.
                    if (it.handoff != null) "${it.title} asks you" else "${it.title} failed"
                },
                if (needs.any { it.tone == Tone.BAD }) Tone.BAD else Tone.WARN,
            )
            v.members.isEmpty() -> Headline(
                "Chief has no staff machines yet.",
                "Add one from the Helpers row below.",
                Tone.NONE,
            )
            away.isNotEmpty() -> Headline(
                "All is well.",
                who + " · " + away.joinToString(", ") { it.name } +
                    (if (away.size == 1) " is away" else " are away"),
                Tone.OK,
            )
            else -> Headline("All is well.", who, Tone.OK)
        }
    }
}
