package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Command

// One command: its text, source, repeat count and stale marker, then its outcome.
@Composable
private fun commandItem(c: Command, stale: Set<Command>, earlier: Map<Command, Int>) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                c.text,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace
            )
            Text("· " + c.source, color = P.ink3, fontSize = 12.sp)
            // A command absent from earlier has no prior askings; the label adds the current one,
            // so 2 earlier gives "asked 3 times".
            val c0 = earlier[c] ?: 0
            if (c0 > 0) Text(
                "· asked " + (c0 + 1) + " times, this is the latest",
                color = P.ink3,
                fontSize = 12.sp
            )
            // This marker can appear alongside the repeat count on the same row.
            if (c in stale) Text("· replaced by a later answer", color = P.ink3, fontSize = 12.sp)
        }
        // A stale command is greyed even when its state is "bad", so only outcomes not yet
        // replaced show in the bad colour.
        Text(
            c.outcome,
            color = if (c.state == "bad" && c !in stale) P.bad
            else if (c in stale) P.ink3 else P.ink2,
            fontSize = 13.sp
        )
    }
}

private fun viewValue(view: androidx.compose.runtime.MutableState<Int>) = view.value
private fun setViewValue(view: androidx.compose.runtime.MutableState<Int>, i: Int) {
    view.value = i
}
