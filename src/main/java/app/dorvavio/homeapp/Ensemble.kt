package app.dorvavio.homeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Backup
import app.dorvavio.home.BackupFact
import app.dorvavio.home.BoardCell
import app.dorvavio.home.BoardRow
import app.dorvavio.home.Build
import app.dorvavio.home.Command
import app.dorvavio.home.CommandLog
import app.dorvavio.home.Inventory
import app.dorvavio.home.LoadBoard
import app.dorvavio.home.LoadHistory
import app.dorvavio.home.LoadNow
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
        return tags.split(',').map(String::trim).filter(String::isNotEmpty)
            .let { if (it.size > 1) it.filter { c -> c != "general" } else it }
            .sortedBy { TAG_WORDS.keys.indexOf(it).let { i -> if (i < 0) 99 else i } }
            .joinToString(", ") { TAG_WORDS[it] ?: it }   // unknown codes show raw, not dropped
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
        val outOfDate = setOf("failed", "waiting", "building", "restarting", "requested")
        // Branch order matters: "failed" and "waiting" are also in outOfDate, so they must be
        // tested before the generic "Updating" branch.
        val (tone, verdict) = when {
            state == "away" -> Tone.AWAY to "Away"
            // Any state other than "up" or "away", including an empty one, counts as not yet
            // checked.
            state != "up" -> Tone.AWAY to "Not checked yet"
            t.updateState == "no-updater" -> Tone.OK to "Up"
            t.updateState == "failed" -> Tone.BAD to "Update failed"
            t.updateState == "waiting" -> Tone.WARN to "Waiting for a session"
            t.updateState in outOfDate -> Tone.BUSY to "Updating"
            // The build mismatch is only flagged when both builds are known, so an empty build
            // never counts as behind.
            chiefBuild.isNotEmpty() && build.isNotEmpty() && build != chiefBuild ->
                Tone.WARN to "Not on Chief's build"
            chiefBuild.isEmpty() -> Tone.OK to "Up"
            else -> Tone.OK to "Up to date"
        }

        return Member(
            name = t.name,
            role = listOf(where, skills(t.skills)).filter { it.isNotEmpty() }.joinToString(" · "),
            tone = tone,
            status = verdict,
            build = build,
            me = me,
            entry = t.entry,
            repos = t.repos.toIntOrNull() ?: 0,
            update = if (state == "up" && t.updateState in outOfDate) t.update else "",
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

// Hero block: a headline, an optional subtitle and a row of action buttons.
@Composable fun Hero(h: Headline, actions: @Composable () -> Unit = {}) {
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // Only WARN and BAD get their own colour; every other tone falls back to ink.
    Text(h.text, color = when(h.tone){ Tone.WARN->P.warn; Tone.BAD->P.bad; else->P.ink }, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.6).sp, textAlign = TextAlign.Center, lineHeight = 36.sp)
    // An empty subtitle is skipped entirely, so it adds no column gap.
    if (h.sub.isNotEmpty()) SelectionContainer { Text(h.sub, color = P.ink2, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
    // The row is composed even when no actions are passed, so an empty hero still ends with 16dp
    // of blank space: 8dp column gap plus 8dp top padding.
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
  }
}

/**
 * Draws the chief as a rounded header pill, then hangs the members below it on a short vertical
 * connector.
 */
@Composable
fun EnsembleDiagram(v: EnsembleView, selected: String?, onSelect: (String) -> Unit) {
    // Centering keeps the 1 dp connector below aligned under the middle of the header pill.
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
        Row(
            modifier = Modifier
                .background(P.accentSoft, RoundedCornerShape(50))
                .padding(start = 10.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(22.dp).background(P.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("↗", color = P.accentInk, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Text(v.chief, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Machine and model tags; an empty machine leaves just "on ", which is dropped
            Text(
                listOf("on ${v.chiefMachine}", v.model).filter { it.isNotBlank() && it != "on " }.joinToString(" · "),
                color = P.ink2,
                fontSize = 13.sp,
            )
        }
        // With no members, neither the connector nor the member layout is drawn, leaving the
        // header pill alone.
        if (v.members.isNotEmpty()) {
            Box(Modifier.width(1.dp).height(20.dp).background(P.line))
            // The member layout sizes itself from the full width the diagram gets.
            EnsembleDiagramContent(v, selected, onSelect)
        }
    }
}

@Composable
private fun Tile(m: Member, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tileShape = RoundedCornerShape(16.dp)
    // A selected tile uses the window color unless its tone is a warning or an error
    val tileBg = if (selected && m.tone !in setOf(Tone.WARN, Tone.BAD)) P.win else P.soft(m.tone)
    // Order matters: clip comes before background and clickable so both the fill and the press
    // ripple keep the rounded corners, and padding comes last so the whole tile, padding included,
    // is the click target.
    Column(
        modifier
            .fillMaxWidth()
            .clip(tileShape)
            .background(tileBg)
            .border(BorderStroke(1.dp, if (selected) P.accent else Color.Transparent), tileShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Dot(m.tone)
            // Only warning and error tones tint the status text; all other tones use the muted
            // ink.
            Text(
                m.status,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                color = if (m.tone in setOf(Tone.WARN, Tone.BAD)) P.of(m.tone) else P.ink2,
            )
        }
        Text(
            m.name,
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.2).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            m.role,
            fontSize = 12.5.sp,
            color = P.ink2,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // A build of "-" hides the build, load and backup lines entirely, while an empty build
        // still shows a placeholder.
        if (m.build != "-") {
            // take(7) keeps at most seven characters, so "1234567890" shows as "build 1234567",
            // and shorter values show whole.
            val build = if (m.build.isEmpty()) "build not reported" else "build ${m.build.take(7)}"
            Text(
                build,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                color = P.ink3,
            )
            // Current load line, colored by the verdict level.
            LoadNow.verdict(m.load?.now)?.let { v ->
                val color = when (v.level) {
                    // Levels other than 1 and 2 fall back to muted ink.
                    1 -> P.warn
                    2 -> P.bad
                    else -> P.ink2
                }
                // If line() gives null while a verdict exists, an empty Text still takes its 4dp
                // top padding.
                Text(
                    LoadNow.line(m.load?.now).orEmpty(),
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 11.5.sp,
                    color = color,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // Backup status line; an OK tone stays muted, others take the tone's color.
            m.entry?.facts?.backup?.let { fact ->
                val (line, tone) = Ensemble.backupLine(fact)
                val color = if (tone == Tone.OK) P.ink2 else P.of(tone)
                Text(
                    line,
                    fontSize = 11.5.sp,
                    color = color,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
fun Directory(v: EnsembleView, selected: Member?, local: LocalDirectory?) {
    var byCapability by remember { mutableStateOf(false) }
    // Members with no entry drop out; with none left the view switch is hidden.
    val entries = v.members.mapNotNull { it.entry }

    // What is running right now, across the ensemble.
    val room = v.members.mapNotNull {
        LoadNow.verdict(it.load?.now)?.let { verdict -> DirLineView(it.name, "${verdict.word}: ${verdict.why}") }
    }

    val groups: List<DirGroupView> = when {
        // By capability ignores the selection; "Room now" leads only when at least one member has
        // a current verdict.
        byCapability -> listOfNotNull(room.takeIf { it.isNotEmpty() }
            ?.let { DirGroupView("Room now", it) }) + Inventory.byCapability(entries,
            v.members.associate { it.name to it.repos })
            .map { g -> DirGroupView(g.title, g.lines.map { l -> DirLineView(l.name, l.value, accent = true) }) }
        // By machine with nothing selected yields no groups, so the fallback message below shows.
        selected == null -> emptyList()
        // This device reads its own inventory; any other machine goes through the projection,
        // with lines whose tag the machine lacks marked off.
        selected.me && local != null -> local.groups()
        else -> selected.entry?.let { e ->
            Inventory.directory(e, selected.repos).map { g ->
                DirGroupView(g.title, g.lines.map { l ->
                    DirLineView(l.name, l.value, off = l.tag?.let { it !in e.capabilities } == true)
                })
            }
        } ?: emptyList()
    }
    val title = if (byCapability) "What your machines can do" else selected?.name.orEmpty()
    // The load lines Copy takes along, when the selected machine has a current verdict.
    val loadLines = if (byCapability) emptyList() else
        selected?.load?.takeIf { LoadNow.verdict(it.now) != null }?.let { h ->
            listOf("Load now") + LoadNow.lines(h.now).map { (k, v) -> "  $k: $v" }
        } ?: emptyList()

    // Keyed on everything the text is built from, so the copied text tracks the view; it is only
    // assembled when Copy runs.
    val copyText = remember(title, loadLines, groups) {
        { (listOf(title) + loadLines + groups.flatMap { g ->
            listOf(g.title) + g.lines.map { "  ${it.name}: ${it.value}" + if (it.off) " (off)" else "" }
        }).joinToString("\n") }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Hairline()
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
            // Index 0 is by machine, 1 is by capability; the toggle lasts only while this stays
            // composed.
            if (entries.isNotEmpty()) Seg(listOf("By machine", "By capability"), if (byCapability) 1 else 0) { byCapability = it == 1 }
            CopyButton(text = copyText)
        }
        // The selected machine's load, only when it has a current verdict.
        if (!byCapability) selected?.load?.takeIf { LoadNow.verdict(it.now) != null }?.let { LoadPanel(it) }
        // Shown for any empty result, including no selection; only an away machine gets its own
        // wording.
        if (groups.isEmpty()) Text(
            if (selected?.tone == Tone.AWAY) "${selected.name} is away; its inventory shows when it's back." else "Chief hasn't heard this machine's inventory yet.",
            color = P.ink2,
            fontSize = 13.sp,
        )
        // As many columns as the width takes; the same groups either way.
        BoxWithConstraints(Modifier.fillMaxWidth()) { DirectoryGroupsLayout(groups) }
    }
}

/** The load panel, laid out in BoxWithConstraints across the full width. */
@Composable
private fun LoadPanel(h: LoadHistory) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        LoadPanelContent(h)
    }
}

/** A labelled sparkline: label and latest value on top, the line drawn below. */
@Composable
private fun Spark(label: String, values: List<Int>, color: Color) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row {
            // The label takes all remaining width, which pushes the latest value to the right edge
            // of the row.
            Text(label, Modifier.weight(1f), color = P.ink2, fontSize = 12.sp)
            // A missing or negative latest value is shown as a dash.
            Text(
                values.lastOrNull()?.takeIf { it >= 0 }?.let { "$it%" } ?: "\u2013",
                color = P.ink,
                fontSize = 12.sp
            )
        }
        val line = P.line
        Canvas(Modifier.fillMaxWidth().height(28.dp)) {
            drawSpark(line, values, color)
        }
    }
}

/**
 * Members whose tone is AWAY pass a null load, so their row carries no load value. Each row stays
 * paired with its member, in the input order.
 */
private fun boardRows(members: List<Member>): List<Pair<BoardRow, Member>> = members.map { m ->
    LoadBoard.row(m.name, m.entry?.facts, if (m.tone == Tone.AWAY) null else m.load) to m
}

/**
 * The Load block: a clickable header with the load summary and a chevron,
 * followed by the board view while the block is open. Renders nothing when
 * no board row has a verdict.
 */
@Composable
fun LoadBlock(members: List<Member>) {
    val board = boardRows(members).map { it.first }
    // Returning before remember drops the expanded state while no verdict exists, so the block
    // reopens expanded once verdicts return.
    if (board.none { it.verdict != null }) return

    // Collapsible: collapsed shows a one-line load summary; expanded also shows
    // the board view. Starts expanded.
    var expanded by remember { mutableStateOf(true) }
    // Highest verdict level on the board, or 0 when no row carries one; 0 keeps the summary in
    // neutral ink instead of a level color.
    val worst = board.mapNotNull { it.verdict?.level }.maxOrNull() ?: 0

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Load", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Weight 1 lets the summary take the leftover width, keeping the chevron at the row's
            // end; long summaries are cut to one line.
            Text(LoadBoard.summary(board), modifier = Modifier.weight(1f),
                color = if (worst == 0) P.ink2 else levelColor(worst), fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(if (expanded) "⌄" else "›", color = P.ink3, fontSize = 18.sp)
        }
        if (expanded) LoadBoardView(members)
    }
}

/** The load board: a note with a copy button, then the board. Shows nothing until some row has a verdict. */
@Composable
fun LoadBoardView(members: List<Member>) {
    // Each pair is a board row and its member, and only the rows go into the copied text.
    val rows = boardRows(members)
    // An empty list also returns here, since none is true when there are no rows.
    if (rows.none { it.first.verdict != null }) return
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Every 30 seconds, against what each machine has. The line is the last hour: CPU and memory.",
                color = P.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f),
            )
            // The board text is built only when the button is pressed.
            val text = remember(rows) { { LoadBoard.text(rows.map { it.first }) } }
            CopyButton(text = text)
        }

        // The board is a table when the window is wide enough, and stacks when it is not.
        BoxWithConstraints(Modifier.fillMaxWidth()) { LoadBoardRows(rows) }
    }
}

/** The level colour: red for 2, amber for 1, the up colour for anything else. */
@Composable
private fun levelColor(level: Int): Color = when (level) {
    2 -> P.bad
    1 -> P.warn
    else -> P.up
}

/** One board's name block: a level-coloured dot beside the member's name, then the verdict
 *  word and, when there is one, the busiest-time line. */
@Composable
private fun BoardName(r: BoardRow, m: Member, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no verdict the dot always takes the away colour, even when the member is
            // present; only the word below distinguishes the two cases.
            Box(
                Modifier.size(8.dp)
                    .background(r.verdict?.let { levelColor(it.level) } ?: P.away, CircleShape)
            )
            // Kept to one line so the dot stays centred against a single row of text.
            Text(
                m.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Without a verdict, fall back to the member's presence.
        Text(
            r.verdict?.word ?: if (m.tone == Tone.AWAY) "Away" else "No reading yet",
            fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
            color = r.verdict?.let { if (it.level == 0) P.ink2 else levelColor(it.level) } ?: P.ink3,
        )
        // An empty string means no busiest-time line. Skipping the Text, rather than showing it
        // blank, also drops the 3.dp gap that spacedBy would add before it.
        if (r.busiest.isNotEmpty()) {
            Text(
                r.busiest, fontSize = 11.5.sp, color = P.ink3,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Renders one board cell: the current value, a bar only when pct is non-null, then the meta lines.
 * Level 0 draws the value in the plain ink color instead of a level color.
 */
@Composable
private fun BoardCellView(c: BoardCell, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Single line; long values are ellipsized.
        Text(
            c.now,
            color = if (c.level == 0) P.ink else levelColor(c.level),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Percentage bar, clamped to 0..100.
        c.pct?.let { pct ->
            Box(
                Modifier.fillMaxWidth().height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(P.line)
            ) {
                // Dividing by 100f keeps the fraction fractional: 37 gives 0.37 of the track
                // width. Values above 100 fill the whole track, and negatives leave it empty.
                Box(
                    Modifier.fillMaxWidth((pct.coerceIn(0, 100) / 100f)).fillMaxHeight()
                        .background(levelColor(c.level))
                )
            }
        }
        // Meta line followed by the extra lines, skipping blank ones.
        listOf(c.of).plus(c.more).filter { it.isNotBlank() }.forEach { line ->
            Text(
                line, color = P.ink3, fontSize = 11.5.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// ── Shared ensemble helpers — one vocabulary across every card and tile ──────────────────────────

private fun fmtBytes(b: Long): String {
    // Zero or negative sizes show a dash.
    if (b <= 0L) return "—"
    val g = b / 1024.0 / 1024.0 / 1024.0
    // 15.7 GiB truncates to "15 GB"; 2048 GiB gives "2.0 TB".
    return if (g >= 1024) "%.1f TB".format(g / 1024.0) else if (g >= 10) "${g.toInt()} GB" else "%.1f GB".format(g)
}

/** Status reads paper@2x serif italic — `P.ink` for ok, otherwise the additive warn/bad colours. */
@Composable private fun statusInk(status: String?): Color {
    val p = LocalPalette.current
    val dark = isDark()
    val warn = if (dark) Color(0xFFE8B300) else Color(0xFF8A5A00)
    val bad  = if (dark) Color(0xFFFF7A6E) else Color(0xFFC0392B)
    return when (status) {
        "bad"  -> bad
        "warn" -> warn
        else   -> p.ink
    }
}

@Composable
fun CommandsPanel(commands: List<Command>) {
    // Recency derivation lives in `CommandLog.latest`. This panel only
    // applies the display preference.

    val latest = CommandLog.latest(commands)
    // Index into the Seg labels below: 0 Latest, 1 Needs attention, 2 History. Reordering those
    // labels changes which branch each tab selects.
    var view by remember { mutableStateOf(0) }
    val shownLatest = when (view) {
        0 -> latest
        1 -> latest.filter { it.command.state == "bad" }
        else -> commands.sortedByDescending { it.at }.map { CommandLog.Companion.Latest(it, 0) }
    }
    val shown = shownLatest.map { it.command }
    // Keyed by the Command itself, so equal commands collapse to the last entry.
    val earlierById = shownLatest.associate { it.command to it.earlier }
    // Only the history view marks commands that a newer one has superseded.
    val stale = if (view == 2) commands.toSet() - latest.map { it.command }.toSet() else emptySet()
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Seg(listOf("Latest", "Needs attention", "History"), view) { view = it }
        Spacer(Modifier.weight(1f))
        // The lambda reads `shown` from the current composition, so a copy follows the selected
        // tab.
        CopyButton { CommandLog.text(shown) }
    }
    if (shown.isEmpty()) Text(
        if (view == 1) "Nothing needs attention." else
        "No commands yet. Say /help in Chief of Staff to see what Chief takes.",
        color = P.ink2, fontSize = 13.sp
    )
    val fmt = remember {
        DateTimeFormatter.ofPattern("d MMM HH:mm")
    }
    // Only the first 30 rows are drawn, but the copy button copies all of `shown`.
    shown.take(30).forEachIndexed { i, c ->
        if (i > 0) Hairline()
        Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top) {
            // Epoch millis shown in the device's zone, e.g. "3 Feb 14:05".
            Text(
                Instant.ofEpochMilli(c.at).atZone(ZoneId.systemDefault()).format(fmt),
                color = P.ink3, fontSize = 12.sp, modifier = Modifier.width(92.dp)
            )
            SelectionContainer(Modifier.weight(1f)) {
                Column {
                    // ── main line: state · event in full (wraps — a cut message is no message) ──
                    // Colour is reserved for actionable states
                    // (`CommandLog.needsAttention`).
                    val st = CommandLog.state(c)
                    // needsAttention is checked first, so an actionable command gets the bad colour
                    // even when its state is WAITING.
                    val stColour = when {
                        CommandLog.needsAttention(c) -> P.bad
                        st == "WAITING" -> P.warn
                        else -> P.ink3
                    }
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = stColour, fontWeight = FontWeight.Medium)) { append("$st  ") }
                            withStyle(SpanStyle(color = P.ink2)) { append(CommandLog.event(c)) }
                            if (c in stale) withStyle(SpanStyle(color = P.ink3)) { append("   stale") }
                        },
                        fontSize = 12.sp
                    )
                    // ── reason — real wrapping text, labelled so it
                    //    doesn't read as a sibling of the event above ──
                    CommandLog.reason(c)?.let { reason ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text("reason", color = P.ink3, fontSize = 11.5.sp, fontFamily = FontFamily.Monospace,
                                modifier = Modifier.width(62.dp).padding(top = 1.dp))
                            Text(reason, color = P.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        }
                    }
                    CommandLog.priorCount(c, earlierById)?.let {
                        Text("earlier: $it", color = P.ink3, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// Composable helpers that draw the headline subtitle, re-apply the hero with its actions,
// and lay out the member diagram in rows.
@Composable private fun HeroSubtitle(h: Headline) {
  Text(h.sub, color = P.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
}

@Composable private fun HeroReapply(h: Headline, actions: @Composable (() -> Unit)?) {
  Hero(h, actions ?: {})
}

@Composable
private fun EnsembleDiagramContent(v: EnsembleView, selected: String?, onSelect: (String) -> Unit) {
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Narrow screens (under 520dp) get one tile per row, four or fewer members share one row, and
    // larger sets wrap at three. Members must be non-empty, since 0 per row makes chunked throw.
    val perRow = when {
      maxWidth < 520.dp -> 1
      v.members.size <= 4 -> v.members.size
      else -> 3
    }
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      if (perRow > 1) {
        // ── Junction line above the first row — a hair-thin horizontal rule ──
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          // Width 1 − 1/perRow, centred, runs between the centres of the outer columns, ignoring
          // spacing: with 3 per row it spans 2/3, from 1/6 to 5/6.
          Box(Modifier.fillMaxWidth(1f - 1f / perRow).height(1.dp).background(P.line))
        }
      }
      v.members.chunked(perRow).forEachIndexed { r, row ->
        Row(
          Modifier.height(IntrinsicSize.Max),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          row.forEach { m ->
            Column(Modifier.weight(1f).fillMaxHeight(),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally) {
              if (perRow > 1 && r == 0) {
                // Stem from the junction line down to the member's own tile.
                Box(Modifier.width(1.dp).height(20.dp).background(P.line))
              }
              // Keyed on onSelect and m, so the click lambda stays the same instance across
              // recompositions.
              val onClick = remember(onSelect, m) { { onSelect(m.name) } }
              Tile(m, selected = selected == m.name,
                   modifier = Modifier.weight(1f), onClick = onClick)
            }
          }
          // Weighted spacers pad a short last row so its tiles keep the upper rows' width: 5
          // members at 3 per row leave one spacer.
          repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}

// Directory helpers: one wires the capability selector to its state, one renders
// a directory line's toggle.

// Index 1 of the selector means "by capability".
private fun onCapabilitySelected(byCapability: MutableState<Boolean>, index: Int) {
    // Every index other than 1, including 0 or out-of-range values, clears the flag.
    byCapability.value = index == 1
}
private fun forwardToggle(toggle: (Boolean) -> Unit, v: Boolean) = toggle(v)

/**
 * Remembering the wrapper per toggle keeps Toggle's callback identical across recompositions;
 * on shows the inverse of off.
 */
@Composable
private fun DirectoryToggle(l: DirLineView, toggle: (Boolean) -> Unit) =
    Toggle(
        on = !l.off,
        onChange = remember(toggle) { { v: Boolean -> forwardToggle(toggle, v) } },
    )

// A wrapping grid of directory groups whose column count adapts to the
// available width; rows fill with equal-width cells, and short rows are
// padded with empty cells so every cell keeps the same width.
@Composable
private fun BoxWithConstraintsScope.DirectoryGroupsLayout(groups: List<DirGroupView>) {
    // For example, 600dp wide gives 2 columns.
    val cols = when {
        maxWidth < 460.dp -> 1
        maxWidth < 760.dp -> 2
        else -> 3
    }
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        for (row in groups.chunked(cols)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
            ) {
                for (g in row) {
                    Column(Modifier.weight(1f)) {
                        GroupTitle(g.title)
                        Spacer(Modifier.height(4.dp))
                        // A toggle appears only for lines with onToggle set.
                        g.lines.forEach { l -> KV(l.name, l.value, off = l.off, valueColor = if (l.accent) P.accent else null, mono = l.name.startsWith("/"), trailing = l.onToggle?.let { f -> @Composable { DirectoryToggle(l, f) } }) }
                    }
                }
                // Only the last chunk can be short: 5 groups at 3 columns leave a row of 2, padded
                // with 1 weighted spacer to keep widths equal.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Helpers that read and write the directory capability flag, forward the directory update,
// and build the load panel sections.
private fun readByCapability(byCapability: MutableState<Boolean>) = byCapability.value

private fun writeByCapability(byCapability: MutableState<Boolean>, value: Boolean) {
    byCapability.value = value
}

@Composable
private fun directoryUpdate(
    v: EnsembleView,
    selected: Member?,
    local: LocalDirectory?,
) {
    Directory(v, selected, local)
}

@Composable
private fun loadNowSection(h: LoadHistory, m: Modifier = Modifier) {
    Column(modifier = m) {
        GroupTitle("Load now")
        Spacer(Modifier.height(4.dp))
        // Each pair from LoadNow.lines becomes one key/value row, in the order LoadNow.lines
        // returns them.
        LoadNow.lines(h.now).forEach { (k, v) -> KV(k, v) }
    }
}

@Composable
private fun lastHourSection(h: LoadHistory, m: Modifier = Modifier) {
    // The spacing sits between the title and each chart, so a hidden GPU chart leaves no extra
    // gap.
    Column(modifier = m, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GroupTitle("Last hour")
        Spark("CPU", h.cpu, P.accent)
        // Negative samples mean no GPU reading; the GPU chart is shown only if any sample exists.
        if (h.gpu.any { it >= 0 }) Spark("GPU", h.gpu, P.warn)
        Spark("Memory used", h.mem, P.ink)
    }
}

// Load panel content: words and charts side by side when the panel is wide,
// stacked when it is narrow.
@Composable
private fun BoxWithConstraintsScope.LoadPanelContent(h: LoadHistory) {
    val wide = maxWidth >= 640.dp
    val words: @Composable (Modifier) -> Unit = { m -> loadNowSection(h, m) }
    val charts: @Composable (Modifier) -> Unit = { m -> lastHourSection(h, m) }
    if (wide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly.
            words(Modifier.weight(1f))
            charts(Modifier.weight(1f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            words(Modifier.fillMaxWidth())
            charts(Modifier.fillMaxWidth())
        }
    }
}

// Draws the values right-aligned as a line; a negative value leaves a gap.
private fun DrawScope.drawSpark(baselineColor: Color, values: List<Int>, color: Color) {
    // Baseline
    drawLine(
        color = baselineColor,
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 1f,
    )
    // One value cannot form a segment, so only the baseline is drawn.
    if (values.size < 2) return
    // Dividing by 119 spaces 120 values across the full width; fewer values stay right-aligned,
    // e.g. width 238 gives step 2, and 3 values start at x 234.
    val step = size.width / 119
    val x0 = size.width - step * (values.size - 1)
    var prev: Offset? = null
    values.forEachIndexed { i, v ->
        if (v < 0) { prev = null; return@forEachIndexed }
        val x = x0 + step * i
        // Values are clamped to 0..100, with 100 at the top; height 50 and value 40 give y 30.
        val y = size.height * (1f - (v.coerceIn(0, 100) / 100f))
        val p = Offset(x, y)
        prev?.let { drawLine(color, it, p, strokeWidth = 2f) }
        prev = p
    }
}

// Draws the board rows, choosing a wide table or a narrow stacked layout by width.
@Composable
private fun BoxWithConstraintsScope.LoadBoardRows(
    rows: List<Pair<BoardRow, Member>>,
) {
    if (maxWidth >= 860.dp) {
        // Wide: a table with a fixed proportional split and aligned rows.
        Column {
            // These weights must match the cell weights in each row below (1.3, 1, 1, 1, 1, 0.9),
            // or the headers drift out of line with their columns.
            val cols = listOf(
                "Machine" to 1.3f, "CPU" to 1f, "Memory" to 1f,
                "GPU" to 1f, "Disk" to 1f, "Last hour" to 0.9f,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each title sits in a weighted Box so it gets the same width share as its column.
                for ((t, w) in cols) Box(Modifier.weight(w)) { GroupTitle(t) }
            }
            for ((r, m) in rows) {
                // The rule is drawn before each row, so one separates the header from the first
                // row and none follows the last.
                Hairline()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    BoardName(r, m, Modifier.weight(1.3f))
                    BoardCellView(r.cpu, Modifier.weight(1f))
                    BoardCellView(r.memory, Modifier.weight(1f))
                    BoardCellView(r.gpu, Modifier.weight(1f))
                    BoardCellView(r.disk, Modifier.weight(1f))
                    // Trend is given the slot even when history is null, so the columns stay
                    // aligned.
                    Trend(r.history, Modifier.weight(0.9f))
                }
            }
        }
    } else {
        // Narrow: a stacked card per machine, the stats wrapping two-up.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            for ((r, m) in rows) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(P.raise, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    BoardName(r, m, Modifier.fillMaxWidth())
                    // Four stats chunked by two give two rows of two equal halves.
                    for (pair in listOf(
                        "CPU" to r.cpu, "Memory" to r.memory,
                        "GPU" to r.gpu, "Disk" to r.disk,
                    ).chunked(2)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            for ((t, c) in pair) {
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    GroupTitle(t)
                                    BoardCellView(c, Modifier.fillMaxWidth())
                                }
                            }
                        }
                    }
                    // With no history the card simply has no trend line.
                    r.history?.let { Trend(it, Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}

/** Memory and CPU history drawn as line charts above a baseline; negative samples leave gaps. */
@Composable
private fun Trend(
    h: LoadHistory?,
    modifier: Modifier,
) {
    val memColor = MaterialTheme.colorScheme.primary
    val cpuColor = MaterialTheme.colorScheme.tertiary
    val axisColor = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier.height(44.dp)) {
        drawLine(axisColor, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1f)
        // Without history only the baseline is drawn, so the slot keeps its place.
        if (h == null) return@Canvas
        // Dividing by 119 spaces 120 samples edge to edge; a longer series starts left of x = 0.
        val xStep = size.width / 119
        for ((values, stroke) in listOf(h.mem to memColor, h.cpu to cpuColor)) {
            // A single sample draws nothing because a line segment needs two points.
            if (values.size >= 2) {
                // Right-align the series so the newest sample sits at the right edge.
                val x0 = size.width - xStep * (values.size - 1)
                var prev: Offset? = null
                values.forEachIndexed { i, v ->
                    if (v < 0) { prev = null; return@forEachIndexed }
                    // Values are clamped to 0..100 and measured up from the baseline, so 75 lands
                    // at 0.25 × height.
                    val p = Offset(x0 + xStep * i, size.height * (1f - v.coerceIn(0, 100) / 100f))
                    prev?.let { drawLine(stroke, it, p, strokeWidth = 2f) }
                    prev = p
                }
            }
        }
    }
}

// One command: its text, source, repeat count and stale marker, then its outcome.
@Composable
private fun commandItem(c: Command, stale: Set<Command>, earlier: Map<Command, Int>) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                c.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace
            )
            Text("· " + c.source, color = P.ink3, fontSize = 12.sp)
            // A command absent from earlier has no prior askings; the label adds the current one,
            // so 2 earlier gives "asked 3 times".
            val prior = earlier[c] ?: 0
            if (prior > 0) Text(
                "· asked " + (prior + 1) + " times, this is the latest",
                color = P.ink3,
                fontSize = 12.sp
            )
            // This marker can appear alongside the repeat count on the same row.
            if (c in stale) Text("· replaced by a later answer", color = P.ink3, fontSize = 12.sp)
        }
        // A stale command is greyed even when its state is "bad", so only outcomes not yet
        // replaced show in the bad colour.
        Text(
            c.outcome,
            color = if (c.state == "bad" && c !in stale) P.bad
            else if (c in stale) P.ink3 else P.ink2,
            fontSize = 13.sp
        )
    }
}

private fun viewValue(view: MutableState<Int>) = view.value
private fun setViewValue(view: MutableState<Int>, i: Int) {
    view.value = i
}
