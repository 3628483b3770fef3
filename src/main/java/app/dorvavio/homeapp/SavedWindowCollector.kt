package app.dorvavio.homeapp

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Window-persistence: stores the window bounds as a text blob through
 * [GuideState.windowBounds] so a relaunch can restore the same size and
 * position.
 *
 * It records ONLY while the window is [WindowPlacement.Floating], and only
 * when both size and position are specified.
 */
class SavedWindowCollector(private val state: WindowState, private val guide: GuideState) :
    FlowCollector<Pair<DpSize, WindowPosition>> {

    /**
     * Maximized and fullscreen geometry is never written, so a relaunch restores the last floating
     * bounds.
     */
    override suspend fun emit(value: Pair<DpSize, WindowPosition>) {
        // Fractional Dp values are truncated toward zero by toInt, so 100.9 is stored as 100.
        val (size, position) = value
        // Remember ONLY a restorable geometry (Floating).
        if (state.placement != WindowPlacement.Floating) return
        // Unspecified size or position is skipped rather than saved, since converting an
        // unspecified Dp to an integer would store a meaningless bound.
        if (size.isSpecified && position.isSpecified) guide.windowBounds =
            WindowBounds(
                x = position.x.value.toInt(),
                y = position.y.value.toInt(),
                w = size.width.value.toInt(),
                h = size.height.value.toInt(),
            ).text()
    }
}
