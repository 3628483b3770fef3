package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvavio.home.Command
import app.dorvavio.home.CommandLog
import app.dorvavio.home.Handoff

import kotlinx.coroutines.delay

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

    /** How old an answer may be for [pageLink] to still offer its link, and to stay under "Today". */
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
        icon = "",
        title = cmd.text,
        source = cmd.source,
        line = gist(cmd.outcome, bad),
        full = cmd.outcome,
        again = cmd.text.takeIf { CommandLog.windowAskable(it) },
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
        icon = when {
            state == Handoff.Attention.RUNNING -> "⏳"
            // A failed run shows the warning glyph even while it needs you; only a run that is
            // neither running nor failed gets the stop glyph.
            run.failed -> "\u26a0\ufe0f"
            state == Handoff.Attention.NEEDS_YOU -> "🛑"
            else -> "✅"
        },
        title = run.id,
        source = "handoff",
        line = gist(run).take(160),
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
                at = it.at, tone = Tone.BUSY, icon = "⏳", title = it.text,
                source = "Dorvavio Home window",
                line = "Asked Chief. A page can take a minute or two; it shows here with Open page.",
                pending = true,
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

/**
 * The Actions tab: buttons that ask Chief, what needs you, and the ledger of recent asks and handoffs.
 */
@Composable
fun ActionsPanel(
    commands: List<Command>,
    handoffs: List<Handoff.Past>,
    asks: List<String>,
    pending: List<PendingAsk>,
    ask: (String) -> Unit,
    reload: () -> Unit,
) {
    // "Today" is the last half-day and anything still running. The rest sits folded under "Earlier".
    val earlierOpen = remember { mutableStateOf(false) }
    // At most one open line.
    val opened = remember { mutableStateOf<String?>(null) }
    // Every 15 seconds `now` moves on, so ages and the twelve-hour fold stay current.
    val tick = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { while (true) { delay(15_000); tick.value += 1 } }
    // Keyed on tick, commands and pending, so the clock is read again on each 15-second tick and
    // whenever either list changes. Between those, every age and the twelve-hour split use one
    // shared instant.
    val now = remember(tick.value, commands, pending) { System.currentTimeMillis() }
    val needs = Actions.needsYou(commands, handoffs, now)
    // "Today" keeps anything pending or running and anything under twelve hours old; the rest folds away.
    val (today, earlier) = Actions.recent(commands, handoffs, pending, now, 30).partition {
        it.pending || it.tone == Tone.BUSY || now - it.at < Actions.EARLIER
    }
    // An ask still waiting for its answer is not offered again.
    val waitingFor = Actions.waiting(pending, commands, now).map { CommandLog.subject(it.text) }.toSet()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(26.dp),
    ) {
        // Buttons sized to what they say. An asked question is disabled until its answer lands.
        // Without asks (a staff machine's handoffs) the group is left out.
        if (asks.isNotEmpty()) Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            GroupTitle("Ask Chief")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { for (a in asks) SmallButton(a, enabled = CommandLog.subject(a) !in waitingFor) { ask(a) } }
        }

        if (needs.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                GroupTitle("Needs you")
                // The key is title and time, the same pair Line uses as its id. This keeps a row's
                // composed state with its item when the list reorders.
                for (item in needs) key(item.title, item.at) { Line(ask, reload, opened, item, showActions = true) }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            GroupTitle("Today")
            // Never a silent blank column: say whether nothing was ever asked or only nothing lately.
            if (today.isEmpty()) {
                // The wording tells apart a ledger that is completely empty from one whose items
                // are all older than twelve hours.
                Hint(
                    if (earlier.isEmpty()) "Nothing asked yet. Press a button above, or say a /command in Chief of Staff."
                    else "Nothing asked in the last 12 hours.",
                )
            }
            // Pending is part of the key here, so an ask that settles is composed fresh rather
            // than reusing its running row.
            for (item in today) key(item.title, item.at, item.pending) { Line(ask, reload, opened, item) }
            if (earlier.isNotEmpty()) {
                Text(
                    text = if (earlierOpen.value) "Earlier ⌄" else "Earlier (${earlier.size}) ›",
                    modifier = Modifier
                        .clickable { earlierOpen.value = !earlierOpen.value }
                        .padding(vertical = 6.dp),
                    color = P.ink3,
                    fontSize = 13.sp,
                )
                // Earlier rows render only while the fold is open, and their count shows in the
                // closed label.
                if (earlierOpen.value) for (item in earlier) key(item.title, item.at) { Line(ask, reload, opened, item) }
            }
        }
    }
}

/**
 * One row plus the actions that only belong to it. Tapping opens exactly one: opening a row closes
 * whichever row was open, and the others dim so the line you mean is the line you read.
 */
@Composable
private fun Line(
    ask: (String) -> Unit,
    reload: () -> Unit,
    opened: MutableState<String?>,
    item: ActionItem,
    showActions: Boolean = false,
) {
    // A row's identity is its title and time together, so two runs of the same command stay apart.
    // For example, "/status@1700000000000" and "/status@1700000900000" can each be opened alone.
    val id = item.title + "@" + item.at
    val isOpen = opened.value == id
    val dim = opened.value != null && opened.value != id
    ActionRow(item, ask, reload, showActions = showActions, open = isOpen, dim = dim) {
        // Tapping the open row closes it. Tapping any other row moves the single open slot to that
        // row.
        opened.value = if (opened.value == id) null else id
    }
}

/**
 * A timeline line: a status mark, the title, a one-line result, and its source and age. Tapping a
 * settled row opens its full answer and its actions. A bad result reads red.
 */
@Composable
private fun ActionRow(
    item: ActionItem,
    ask: (String) -> Unit,
    reload: () -> Unit,
    showActions: Boolean = false,
    open: Boolean = false,
    dim: Boolean = false,
    toggle: () -> Unit = {},
) {
    val buttons: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (item.again != null) SmallButton("Again") { ask(item.again) }
            // The page link button appears here only on an open row. A closed row offers the link
            // beside its text instead, so the button never shows twice.
            if (open) Actions.pageLink(item)?.let { url -> SmallButton("Open page") { open(url) } }
            item.handoff?.let { h ->
                h.onGitHub?.let { url -> SmallButton("GitHub") { open(url) } }
                // A finished handoff can be resumed in a terminal or struck off the list.
                if (h.done) {
                    SmallButton("Open in Terminal") { openInTerminal(h.resume) }
                }
                if (h.done) {
                    // The strike happens first, then reload, so the list that comes back no longer
                    // holds this handoff.
                    SmallButton("Not needed") { Handoff.strike(h); reload() }
                }
            }
            // An open answer carries its copy button.
            if (open && item.full.isNotBlank()) CopyButton(text = { item.full }, label = "Copy answer")
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (open) P.raise else Color.Transparent, RoundedCornerShape(10.dp))
            // Fading is what an open line says about the others.
            .alpha(if (dim) 0.4f else 1f)
            // A line still running cannot be opened yet.
            .then(if (item.pending) Modifier else Modifier.clickable(onClick = toggle))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // An ellipsis while it runs, then a dot in the color of how it ended. A fixed width so the
            // text after it lines up between running and settled.
            Text(
                if (item.pending || item.tone == Tone.BUSY) "…" else "●",
                color = when (item.tone) {
                    Tone.OK -> P.up
                    // Busy, away and no tone all share the muted ink. Only OK gets its own color
                    // here; other tones go through P.of.
                    Tone.NONE, Tone.AWAY, Tone.BUSY -> P.ink3
                    else -> P.of(item.tone)
                },
                fontSize = 11.sp,
                modifier = Modifier.width(14.dp),
            )
            Text(
                item.title,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                // Only a command reads in mono; a handoff label keeps the theme's face.
                fontFamily = if (item.handoff != null) null else FontFamily.Monospace,
                maxLines = 1,
            )
            // One line, ellipsized; an open row shows its answer below instead.
            Text(
                if (open) "" else item.line,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (item.tone == Tone.BAD) P.bad else P.ink2,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // The source, unless it is this window, then the age.
            Text(
                listOfNotNull(
                    item.source.takeIf { it != "Dorvavio Home window" && it.isNotBlank() },
                    if (item.pending) "asked" else ageOf(item.at),
                ).joinToString(" · "),
                color = P.ink3,
                fontSize = 12.sp,
            )

            // "Needs you" lines carry their actions even when collapsed.
            if (showActions && !open) buttons()
            // Otherwise a closed line still offers its page, if it has one.
            else if (!open) Actions.pageLink(item)?.let { url ->
                SmallButton("Open page") { open(url) }
            }
        }

        if (open) Column(
            modifier = Modifier.padding(start = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The link is fetched once, and its absence is what selects the expired-link wording.
            val link = Actions.pageLink(item)
            val full = item.full
            // A dashboard answer is recognized by "fresh from" in the text before the first " · ".
            // Anything else takes the generic answer path.
            val dashboard = full.substringBefore(" · ").contains("fresh from")
            // A dashboard line answers with its page link, or says the link has expired.
            val body = if (!dashboard) full.ifBlank { item.line } else when {
                link != null -> "${item.line}. The page, on your Tailscale network for " +
                    "12 hours from when it was made:\n$link"
                else -> "${item.line}. Its link has expired: press Again for a fresh page."
            }
            // Dashboard bodies skip the heading-and-name layout and show as one selectable block
            // with linked text.
            if (dashboard) SelectionContainer {
                // Links in the text are marked in the accent color.
                Text(linked(body, P.accent), color = P.ink, fontSize = 13.sp, lineHeight = 19.sp)
            }
            else Answer(Actions.answerLines(body))
            buttons()
        }
    }
}

/**
 * The expanded answer, one row per line. Selectable so the answer can be copied.
 */
@Composable
private fun Answer(lines: List<String>) {
    // The palette colors are read outside SelectionContainer and captured for use inside the row
    // lambdas.
    val ink = P.ink
    val ink2 = P.ink2
    val accent = P.accent
    SelectionContainer {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // A line ending in a colon is a heading; the lines after it are indented. A `name: value` row
        // keeps the name in bold ink.
        var under = false
        lines.forEachIndexed { i, l ->
            when {
                // The top padding is skipped for a heading on the first line, so the answer does
                // not open with a gap.
                l.endsWith(":") -> { Text(l.removeSuffix(":"), color = ink, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = if (i > 0) 6.dp else 0.dp))
                    // From the first heading on, every later plain line is indented. under is
                    // never reset, so it does not go back to false.
                    under = true }
                else -> {
                    val name = l.substringBefore(": ", "").takeIf { it.isNotBlank() && it.length <= 40 && "://" !in it }
                    Text(
                        if (name != null) buildAnnotatedString {
                            withStyle(SpanStyle(color = ink, fontWeight = FontWeight.SemiBold)) { append("$name: ") }
                            append(linked(l.removePrefix("$name: "), accent))
                        } else linked(l, accent),
                        color = ink2, fontSize = 13.sp, lineHeight = 19.sp,
                        modifier = Modifier.padding(start = if (under) 12.dp else 0.dp),
                    )
                }
            }
        }
    }
    }
}

/**
 * Machines, folded under a one-line summary. It opens by itself as soon as something needs attention.
 */
@Composable
fun MachinesBlock(view: EnsembleView, content: @Composable () -> Unit) {
    val trouble = view.issues.isNotEmpty()
    // The starting value follows the trouble at first composition. After that, only the effect
    // below changes it automatically.
    val open = remember { mutableStateOf(trouble) }
    // Trouble that appears forces the block open. When trouble clears, the block is left as the
    // user set it.
    LaunchedEffect(trouble) { if (trouble) open.value = true }
    // Up counts every member not marked AWAY.
    val up = view.members.count { it.tone != Tone.AWAY }
    val summary = when {
        view.members.isEmpty() -> "No staff machines yet"
        // The count gets plural agreement: "1 needs you" but "3 need you".
        trouble -> "${view.issues.size} need${if (view.issues.size == 1) "s" else ""} you"
        else -> {
            // When every machine that is up runs Chief's build, the summary says so.
            val onChief = view.chiefBuild.takeIf { it.isNotEmpty() }
            // aligned is true only when onChief is non-null, so the !! on the next line never runs
            // against null. Machines marked AWAY are left out of the check, so a machine that is
            // down cannot break the "all on" claim. The build shown is cut to its first seven
            // characters.
            val aligned = onChief != null && view.members.all { it.tone == Tone.AWAY || it.build == onChief }
            "$up of ${view.members.size} up${if (aligned) ", all on ${onChief!!.take(7)}" else ""}"
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { open.value = !open.value }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Machines", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Text(
                summary,
                // Trouble reads in its worst severity.
                color = if (trouble)
                    P.of(if (view.issues.any { it.tone == Tone.BAD }) Tone.BAD else Tone.WARN)
                else P.ink2,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            Text(if (open.value) "⌄" else "›", color = P.ink3, fontSize = 18.sp)
        }
        if (open.value) content()
    }
}
