package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.LoadBoard

/** The load board: a note with a copy button, then the board. Shows nothing until some row has a verdict. */
@Composable
fun LoadBoardView(members: List<Member>) {
    // Each pair is a board row and its cell, and only the rows go into the copied text.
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

        // The board fans out when the window is wide enough, and stacks when it is not.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // For example, a 700dp window gives two columns, and anything under 640dp stacks the
            // cards in one.
            val columns = when {
                maxWidth >= 960.dp -> 3
                maxWidth >= 640.dp -> 2
                else -> 1
            }
            if (columns == 1) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for ((row, cell) in rows) BoardCard(row, cell)
                }
            } else {
                rows.chunked(columns).forEach { chunk ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Looping to columns, not chunk size, leaves an empty weighted Box when
                        // the last chunk is short, so cards keep one width. Five rows in two
                        // columns end with one card beside a blank half.
                        for (index in 0 until columns) {
                            Box(Modifier.weight(1f)) {
                                chunk.getOrNull(index)?.let { (row, cell) -> BoardCard(row, cell) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The level colour: red for 2, amber for 1, the up colour for anything else. */
@Composable
private fun levelColor(level: Int): Color = when (level) {
    2 -> P.bad
    1 -> P.warn
    else -> P.up
}
