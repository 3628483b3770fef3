package app.dorvavio.homeapp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.dorvavio.home.LoadHistory

// ── Shared ensemble helpers — one vocabulary across every card and tile ──────────────────────────

private fun fmtBytes(b: Long): String {
    // Zero or negative sizes show a dash.
    if (b <= 0L) return "—"
    val g = b / 1024.0 / 1024.0 / 1024.0
    // 15.7 GiB truncates to "15 GB"; 2048 GiB gives "2.0 TB".
    return if (g >= 1024) "%.1f TB".format(g / 1024.0) else if (g >= 10) "${g.toInt()} GB" else "%.1f GB".format(g)
}

/** Status reads paper@2x serif italic — `p.ink` for ok, otherwise the additive warn/bad colours. */
@Composable private fun statusInk(status: String?): Color {
    val p = LocalDorvavioPalette.current
    // A null accent counts as the default one, so it reads as dark.
    val dark = (LocalDorvavioTheme.current.accentHex() ?: Dorvavio.ACCENT) == Dorvavio.ACCENT
    val warn = if (dark) Color(0xFFE8B300) else Color(0xFF8A5A00)
    val bad  = if (dark) Color(0xFFFF7A6E) else Color(0xFFC0392B)
    return when (status) {
        "bad"  -> bad
        "warn" -> warn
        else   -> p.ink
    }
}

/** Mini-trend: cpu bars in the accent colour and a mem line, auto-scaled to the sample max, over a baseline. */
@Composable private fun Trend(h: LoadHistory?, modifier: Modifier = Modifier) {
    Box(modifier.height(44.dp), contentAlignment = Alignment.TopStart) {
        if (h == null) return@Box
        val line = p.line
        val cpu = p.accent
        val mem = p.ink2
        Canvas(Modifier.fillMaxWidth().fillMaxHeight()) {
            val w = size.width; val ht = size.height; val n = 3
            // At w = 100: gap = 6, barW = (100 − 12) / 3 ≈ 29.3.
            val gap = w * 0.06f; val barW = (w - gap * (n - 1)) / n
            fun xOf(i: Int) = i * (barW + gap)
            drawLine(line, Offset(0f, ht), Offset(w, ht), 1f)
            // The 0.01 floor keeps the divisor non-zero for empty or all-zero history. Each value
            // is scaled to the sample max, so the largest bar fills the height.
            val maxCpu = (h.cpu.maxOrNull() ?: 0.01f).coerceAtLeast(0.01f)
            val maxMem = (h.mem.maxOrNull() ?: 0.01f).coerceAtLeast(0.01f)
            // Bars are at least 2px tall, so a zero sample still shows above the baseline.
            for (i in h.cpu.indices) { val c = h.cpu[i] / maxCpu; drawRect(cpu, Offset(xOf(i), ht*(1f-c)), Size(barW, (ht*c).coerceAtLeast(2f))) }
            val p2 = Path()
            // The first memory point sits at x = 0, and later ones at the right edge of bar i.
            for (i in h.mem.indices) { val y = ht*(1f-(h.mem[i]/maxMem)); if (i==0) p2.moveTo(0f,y) else p2.lineTo(xOf(i)+barW,y) }
            drawPath(p2, mem, style = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
