package app.dorvavio.homeapp

import app.dorvavio.home.Command
import app.dorvavio.home.CommandLog
import app.dorvavio.home.Handoff

/**
 * The Actions page's logic: what needs you, what is running, and what just
 * finished.
 */
object Actions {
    /** Two actions that always exist, whether or not a recipe asks for them. */
    val ALWAYS = listOf("/update check", "/inventory")

    fun asks(recipeWords: List<String>, commands: List<Command>): List<String> {
        val fromRecipes = recipeWords
            .flatMap { it.split("\\s+".toRegex()) }
            .filter { it.startsWith("/") }
            .map { it.lowercase() }
        // Counts match on the exact command text, while recipe words are lowercased, so a logged
        // command in other casing counts as unused.
        val used = commands.groupingBy { it.text }.eachCount()
        // Recipe words come first so distinct keeps their position, but the sort below reorders
        // anyway; ties in use count fall back to alphabetical order.
        val ordered = (fromRecipes + ALWAYS).distinct()
            .filter { CommandLog.windowAskable(it) }
        // Most used first.
        return ordered.sortedWith(compareByDescending<String> { used[it] ?: 0 }.thenBy { it })
    }

    /**
     * How long an ask sent from the window stays "in progress" on the Actions
     * page while no answer has come back for it.
     */
    const val WAIT = 5 * 60 * 1000L

    fun waiting(
        pending: List<PendingAsk>,
        commands: List<Command>,
        now: Long = System.currentTimeMillis(),
    ): List<PendingAsk> = pending.filter { p ->
        now - p.at < WAIT && commands.none { c ->
            c.source == "Dorvavio Home window" &&
                CommandLog.subject(c.text) == CommandLog.subject(p.text) &&
                c.at >= p.at - 2 * 60 * 1000 // an answer up to two minutes before the ask still counts
        }
    }

    /** How many finished items [recent] shows by default. */
    const val RECENT = 6

    /** A public page link (/c/…/r/…) inside an answer. */
    private val pageLink = Regex("https?://[^\\s·]+/c/[0-9a-f]+/r/[A-Za-z0-9._-]+")

    /** How old an answer may be for [pageLink] to still offer its link. */
    const val EARLIER = 12 * 60 * 60 * 1000L

    /**
     * One line for a handoff run: the last non-blank line of its result, or
     * its brief, without the leading status glyph.
     */
    private fun gist(run: Handoff.Past): String =
        (run.result?.lines()?.lastOrNull { it.isNotBlank() } ?: run.brief)
            .removePrefix("\uD83D\uDED1").removePrefix("\u2705").trim()

    /** The answer as the page promised it, one line per thing. */
    fun answerLines(outcome: String): List<String> =
        (if (outcome.contains("\n")) outcome.split("\n") else outcome.split(" · ")).map {
            // Strips list bullets so "- a" and "• a" both give "a"; lines left blank are dropped.
            it.trim().trimStart(' ', '-', '•', '*').trim()
        }.filter(String::isNotBlank)

    /**
     * One line out of a command's outcome for the list rows. For a bad
     * outcome the failure line is preferred.
     */
    fun gist(outcome: String, bad: Boolean = false): String {
        // Splits on both " · " and newlines at once, unlike answerLines, which uses " · " only
        // when the outcome has no newline.
        val lines = outcome.split(" · ", "\n")
            .map { it.trim().trimStart(' ', '-', '•', '*').trim() }
            .filter(String::isNotBlank)
        // An empty or whitespace-only outcome yields this placeholder rather than an empty row.
        if (lines.isEmpty()) return "(no answer)"
        // For a bad outcome the preference order is a line with ❌, then a line CommandLog judges
        // bad, then a warning line; with none of these it falls back to the normal choice below.
        if (bad) (lines.firstOrNull { it.contains("❌") }
            ?: lines.firstOrNull { CommandLog.stateOf(it) == "bad" }
            ?: lines.firstOrNull { it.contains("\u26a0\ufe0f") })?.let { return it }
        val first = lines[0]
        // A bare header line ("Recipes:") gives way to the line under it,
        // unless that line is long or the header says "fresh from".
        if (first.endsWith(":") && lines.size != 1) {
            val next = lines[1]
            // A header over a long line, say 200 characters, keeps the header itself with its
            // colon dropped, so the row stays short.
            return if (!first.contains("fresh from") && next.length <= 140)
                next else first.removeSuffix(":")
        }
        return first
    }

    /**
     * A public page link (/c/…/r/…) in an item's answer, offered only while
     * the item is younger than [EARLIER].
     */
    fun pageLink(it: ActionItem, now: Long = System.currentTimeMillis()): String? {
        // The link is looked for in the full answer, not the gist, since the gist may have dropped
        // the line carrying it.
        val page = pageLink.find(it.full)?.value ?: return null
        return if (now - it.at < EARLIER) page else null
    }

    /** A handled command as a row. */
    private fun item(cmd: Command, bad: Boolean) = ActionItem(
        at = cmd.at,
        tone = if (bad) Tone.BAD else Tone.OK,
        glyph = "",
        badge = cmd.text,
        source = cmd.source,
        gist = gist(cmd.outcome, bad),
        full = cmd.outcome,
        sent = cmd.text.takeIf { CommandLog.windowAskable(it) },
    )

    /** A handoff run as a row, toned by its attention state. */
    private fun item(run: Handoff.Past, state: Handoff.Attention) = ActionItem(
        at = run.at,
        tone = when (state) {
            // Needing you is red only when the run failed; otherwise it is a warning.
            Handoff.Attention.NEEDS_YOU -> if (run.failed) Tone.BAD else Tone.WARN
            Handoff.Attention.RUNNING -> Tone.BUSY
            else -> Tone.OK
        },
        glyph = when {
            state == Handoff.Attention.RUNNING -> "⏳"
            // A failed run shows the warning glyph even while it needs you; only a run that is
            // neither running nor failed gets the stop glyph.
            run.failed -> "\u26a0\ufe0f"
            state == Handoff.Attention.NEEDS_YOU -> "🛑"
            else -> "✅"
        },
        badge = run.id,
        source = "handoff",
        gist = gist(run).take(160),
        full = run.result ?: run.brief,
        handoff = run,
    )

    /**
     * The top section: what NEEDS you, newest first: handoff runs needing
     * attention and commands whose latest state is bad.
     */
    fun needsYou(
        commands: List<Command>,
        handoffs: List<Handoff.Past>,
        now: Long = System.currentTimeMillis(),
    ): List<ActionItem> =
        (handoffs.filter {
            it.attentionAt(now) == Handoff.Attention.NEEDS_YOU
        }.map { item(it, Handoff.Attention.NEEDS_YOU) } +
            CommandLog.latest(commands).map { it.command }
                .filter { it.state == "bad" }.map { item(it, true) })
            .sortedByDescending { it.at }

    /**
     * The recent feed: asks still waiting for an answer on top, newest first,
     * then up to [limit] handled commands and running or finished handoff
     * runs, newest first. Bad ones are in [needsYou] instead.
     */
    fun recent(
        commands: List<Command>,
        handoffs: List<Handoff.Past>,
        pending: List<PendingAsk>,
        now: Long = System.currentTimeMillis(),
        limit: Int = RECENT,
    ): List<ActionItem> {
        val inProgress = waiting(pending, commands, now).map {
            ActionItem(
                at = it.at, tone = Tone.BUSY, glyph = "⏳", badge = it.text,
                source = "Dorvavio Home window",
                gist = "Asked Chief. A page can take a minute or two; it shows here with Open page.",
                live = true,
            )
        }
        // Only each command's latest state counts, so a command that failed and later succeeded
        // appears here and not in needsYou.
        val done = (CommandLog.latest(commands).map { it.command }
            .filter { it.state != "bad" }.map { item(it, false) } +
            // Running handoff runs and finished ones to look at.
            handoffs.mapNotNull { run ->
                run.attentionAt(now)
                    .takeIf { it == Handoff.Attention.RUNNING || it == Handoff.Attention.TO_LOOK_AT }
                    ?.let { item(run, it) }
            })
        // The limit applies to finished items only; every waiting ask is shown on top regardless
        // of how many there are.
        return inProgress.sortedByDescending { it.at } +
            done.sortedByDescending { it.at }.take(limit)
    }
}
