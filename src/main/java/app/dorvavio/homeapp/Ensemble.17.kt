package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.dorvavio.home.LoadHistory

// Load panel content: words and charts side by side when the panel is wide,
// stacked when it is narrow.
@Composable
private fun BoxWithConstraintsScope.LoadPanelContent(h: LoadHistory) {
    val wide = maxWidth >= 640.dp
    val words: @Composable (Modifier) -> Unit = { m -> LoadPanelWords(h, m) }
    val charts: @Composable (Modifier) -> Unit = { m -> LoadPanelCharts(h, m) }
    if (wide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly.
            words(Modifier.weight(1f))
            charts(Modifier.weight(1f))
        }
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            words(Modifier.fillMaxWidth())
            charts(Modifier.fillMaxWidth())
        }
    }
}

// Draws the values right-aligned as a line; a negative value leaves a gap.
private fun DrawScope.drawSpark(baselineColor: Color, values: List<Int>, color: Color) {
    // Baseline
    drawLine(
        color = baselineColor,
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 1f,
    )
    // One value cannot form a segment, so only the baseline is drawn.
    if (values.size < 2) return
    // Dividing by 119 spaces 120 values across the full width; fewer values stay right-aligned,
    // e.g. width 238 gives step 2, and 3 values start at x 234.
    val step = size.width / 119
    val x0 = size.width - step * (values.size - 1)
    var prev: Offset? = null
    values.forEachIndexed { i, v ->
        if (v < 0) { prev = null; return@forEachIndexed }
        val x = x0 + step * i
        // Values are clamped to 0..100, with 100 at the top; height 50 and value 40 give y 30.
        val y = size.height * (1f - (v.coerceIn(0, 100) / 100f))
        val p = Offset(x, y)
        prev?.let { drawLine(color, it, p, strokeWidth = 2f) }
        prev = p
    }
}
