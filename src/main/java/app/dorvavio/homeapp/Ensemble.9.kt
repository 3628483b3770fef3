package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.BoardRow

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
