package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
                        g.lines.forEach { l -> KV(l.name, l.value, mono = l.off, tint = if (l.accent) P.accent else null, folder = l.name.startsWith("/"), toggle = l.onToggle?.let { f -> @Composable { directoryLineToggle(l, f) } }) }
                    }
                }
                // Only the last chunk can be short: 5 groups at 3 columns leave a row of 2, padded
                // with 1 weighted spacer to keep widths equal.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
