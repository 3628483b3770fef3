package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp

// ===== Inline ask + announce =====
//
// Asks render inline in the section that hosts them. The host provides the
// ask Navigator through LocalNavigator; AskSurface reports where it sits.
private val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }

/**
 * Without a LocalNavigator the content still renders inline, but no position is reported.
 */
@Composable
private fun AskSurface(content: @Composable () -> Unit) {
  val nav = LocalNavigator.current
  Column(
    Modifier.fillMaxWidth().onGloballyPositioned {
      // Positions are recorded only while a Navigator is provided and its visible value is
      // non-blank, so a hidden ask leaves the last recorded top and height unchanged.
      nav?.also { n -> if (!n.visible.isNullOrBlank()) {
        askPanelTop = it.positionInRoot().y
        val h = it.boundsInRoot().height
        // A zero height, as during a first layout pass, is skipped so askPanelH keeps its previous
        // positive value.
        if (h > 0f) askPanelH = h
      } }
    },
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) { content() }
}
