package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.BoardCell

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
            color = if (c.level == 0) p.ink else levelColor(c.level),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Percentage bar, clamped to 0..100.
        c.pct?.let { pct ->
            Box(
                Modifier.fillMaxWidth().height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(p.line)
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
                line, color = p.ink3, fontSize = 11.5.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
