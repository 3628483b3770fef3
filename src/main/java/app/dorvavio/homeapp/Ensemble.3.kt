package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
                .background(p.accentSoft, RoundedCornerShape(50))
                .padding(start = 10.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(22.dp).background(p.accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("↗", color = p.accentInk, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Text(v.chief, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Machine and model tags; an empty machine leaves just "on ", which is dropped
            Text(
                listOf("on ${v.chiefMachine}", v.model).filter { it.isNotBlank() && it != "on " }.joinToString(" · "),
                color = p.ink2,
                fontSize = 13.sp,
            )
        }
        // With no members, neither the connector nor the member layout is drawn, leaving the
        // header pill alone.
        if (v.members.isNotEmpty()) {
            Box(Modifier.width(1.dp).height(20.dp).background(p.line))
            // The scope is passed on so the member layout can size itself from the full width the
            // diagram gets.
            BoxWithConstraints(Modifier.fillMaxWidth()) { EnsembleDiagramContent(v, selected, onSelect, this) }
        }
    }
}
