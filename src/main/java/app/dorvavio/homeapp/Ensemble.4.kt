package app.dorvavio.homeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvavio.home.LoadNow

@Composable
private fun Tile(m: Member, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val tileShape = RoundedCornerShape(16.dp)
    // A selected tile uses the window color unless its tone is a warning or an error
    val tileBg = if (selected && m.tone !in setOf(Tone.WARN, Tone.BAD)) p.win else p.soft(m.tone)
    // Order matters: clip comes before background and clickable so both the fill and the press
    // ripple keep the rounded corners, and padding comes last so the whole tile, padding included,
    // is the click target.
    Column(
        modifier
            .fillMaxWidth()
            .clip(tileShape)
            .background(tileBg)
            .border(BorderStroke(1.dp, if (selected) p.accent else Color.Transparent), tileShape)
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
                color = if (m.tone in setOf(Tone.WARN, Tone.BAD)) p.of(m.tone) else p.ink2,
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
            color = p.ink2,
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
                color = p.ink3,
            )
            // Current load line, colored by the verdict level.
            LoadNow.verdict(m.load?.now)?.let { v ->
                val color = when (v.level) {
                    // Levels other than 1 and 2 fall back to muted ink.
                    1 -> p.warn
                    2 -> p.bad
                    else -> p.ink2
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
                val color = if (tone == Tone.OK) p.ink2 else p.of(tone)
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
