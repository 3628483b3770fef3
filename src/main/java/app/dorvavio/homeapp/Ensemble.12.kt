package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Command
import app.dorvavio.home.CommandLog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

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
        color = p.ink2, fontSize = 13.sp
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
                color = p.ink3, fontSize = 12.sp, modifier = Modifier.width(92.dp)
            )
            SelectionContainer(Modifier.weight(1f)) {
                Column {
                    // ── main line: state · event in full (wraps — a cut message is no message) ──
                    // Colour is reserved for actionable states
                    // (`CommandLog.needsAttention`).
                    val st = CommandLog.state(c)
                    // needsAttention is checked first, so an actionable command gets ghostInk even
                    // when its state is WAITING.
                    val stColour = when {
                        CommandLog.needsAttention(c) -> p.ghostInk
                        st == "WAITING" -> p.warn
                        else -> p.ink3
                    }
                    Text(
                        buildAnnotatedString {
                            withStyle(SpanStyle(color = stColour, fontWeight = FontWeight.Medium)) { append("$st  ") }
                            withStyle(SpanStyle(color = p.ink2)) { append(CommandLog.event(c)) }
                            if (c in stale) withStyle(SpanStyle(color = p.ink3)) { append("   stale") }
                        },
                        fontSize = 12.sp
                    )
                    // ── reason — real wrapping text, labelled so it
                    //    doesn't read as a sibling of the event above ──
                    CommandLog.reason(c)?.let { reason ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text("reason", color = p.ink3, fontSize = 11.5.sp, fontFamily = monoSmall,
                                modifier = Modifier.width(62.dp).padding(top = 1.dp))
                            Text(reason, color = p.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        }
                    }
                    CommandLog.priorCount(c, earlierById)?.let {
                        Text("earlier: $it", color = p.ink3, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
