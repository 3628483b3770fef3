package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorvavio.home.BoardRow

// Draws the board rows, choosing a wide table or a narrow stacked layout by width.
@Composable
private fun BoxWithConstraintsScope.LoadBoardView(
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
