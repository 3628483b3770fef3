package app.dorvavio.homeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.BoardRow
import app.dorvavio.home.LoadBoard
import app.dorvavio.home.LoadHistory

/** The load panel, laid out in BoxWithConstraints across the full width. */
@Composable
private fun LoadPanel(h: LoadHistory) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        LoadPlot(h)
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
