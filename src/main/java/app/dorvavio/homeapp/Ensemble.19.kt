package app.dorvavio.homeapp

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import app.dorvavio.home.LoadHistory

/** Memory and CPU history drawn as line charts above a baseline; negative samples leave gaps. */
@Composable
private fun Trend(
    h: LoadHistory,
    modifier: Modifier,
) {
    val memColor = MaterialTheme.colorScheme.primary
    val cpuColor = MaterialTheme.colorScheme.tertiary
    val axisColor = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier) {
        drawLine(axisColor, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 1f)
        // Dividing by 119 spaces 120 samples edge to edge; a longer series starts left of x = 0.
        val xStep = size.width / 119
        for ((values, stroke) in listOf(h.mem to memColor, h.cpu to cpuColor)) {
            // A single sample draws nothing because a line segment needs two points.
            if (values.size >= 2) {
                // Right-align the series so the newest sample sits at the right edge.
                val x0 = size.width - xStep * (values.size - 1)
                var prev: Offset? = null
                values.forEachIndexed { i, v ->
                    if (v < 0) { prev = null; return@forEachIndexed }
                    // Values are clamped to 0..100 and measured up from the baseline, so 75 lands
                    // at 0.25 × height.
                    val p = Offset(x0 + xStep * i, size.height * (1f - v.coerceIn(0, 100) / 100f))
                    prev?.let { drawLine(stroke, it, p, strokeWidth = 2f) }
                    prev = p
                }
            }
        }
    }
}
