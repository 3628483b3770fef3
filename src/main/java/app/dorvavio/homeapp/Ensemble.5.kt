package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Inventory
import app.dorvavio.home.LoadNow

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
            .map { g -> DirGroupView(g.title, g.lines.map { l -> DirLineView(l.name, l.value, owned = true) }) }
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
            CopyButton(copyText = copyText)
        }
        // The selected machine's load, only when it has a current verdict.
        if (!byCapability) selected?.load?.takeIf { LoadNow.verdict(it.now) != null }?.let { LoadPanel(it) }
        // Shown for any empty result, including no selection; only an away machine gets its own
        // wording.
        if (groups.isEmpty()) Text(
            if (selected?.tone == Tone.AWAY) "${selected.name} is away; its inventory shows when it's back." else "Chief hasn't heard this machine's inventory yet.",
            color = p.ink2,
            fontSize = 13.sp,
        )
        // Two columns when wide enough, one when not; the same groups either way, split in half.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val twoColumns = maxWidth >= 760.dp
            // A single group stays in one column rather than leaving the right one empty.
            if (twoColumns && groups.size > 1) {
                // Left column takes the odd group: 5 groups split 3 and 2, 4 split 2 and 2.
                val split = (groups.size + 1) / 2
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        groups.take(split).forEach { GroupBlock(it) }
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        groups.drop(split).forEach { GroupBlock(it) }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    groups.forEach { GroupBlock(it) }
                }
            }
        }
    }
}
