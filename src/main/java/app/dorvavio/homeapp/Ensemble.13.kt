package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file is one excerpt of a larger class. It holds the composable helpers that
// draw the headline subtitle, re-apply the hero with its actions, and lay out the
// member diagram in rows. It uses these members declared elsewhere in the class:
//   fun Hero(h: Headline, actions: (@Composable () -> Unit)?)
//   private fun Tile(m: Member, selected: Boolean, modifier: Modifier, onClick: () -> Unit)
@Composable private fun HeroSubtitle(h: Headline) {
  Text(h.sub, color = P.ink2, fontSize = 14.sp, textAlign = TextAlign.Center)
}

@Composable private fun HeroReapply(h: Headline, actions: @Composable (() -> Unit)?) {
  Hero(h, actions)
}

@Composable
private fun EnsembleDiagram(v: EnsembleView, selected: String, onSelect: (String) -> Unit) {
  BoxWithConstraints(Modifier.fillMaxWidth()) {
    // Narrow screens (under 520dp) get one tile per row, four or fewer members share one row, and
    // larger sets wrap at three. Members must be non-empty, since 0 per row makes chunked throw.
    val perRow = when {
      maxWidth < 520.dp -> 1
      v.members.size <= 4 -> v.members.size
      else -> 3
    }
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      if (perRow > 1) {
        // ── Junction line above the first row — a hair-thin horizontal rule ──
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
          // Width 1 − 1/perRow, centred, runs between the centres of the outer columns, ignoring
          // spacing: with 3 per row it spans 2/3, from 1/6 to 5/6.
          Box(Modifier.fillMaxWidth(1f - 1f / perRow).height(1.dp).background(P.line))
        }
      }
      v.members.chunked(perRow).forEachIndexed { r, row ->
        Row(
          Modifier.height(IntrinsicSize.Max),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          row.forEach { m ->
            Column(Modifier.weight(1f).fillMaxHeight(),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally) {
              if (perRow > 1 && r == 0) {
                // Stem from the junction line down to the member's own tile.
                Box(Modifier.width(1.dp).height(20.dp).background(P.line))
              }
              // Keyed on onSelect and m, so the click lambda stays the same instance across
              // recompositions.
              val onClick = remember(onSelect, m) { { onSelect(m.name) } }
              Tile(m, selected = selected == m.name,
                   modifier = Modifier.weight(1f), onClick = onClick)
            }
          }
          // Weighted spacers pad a short last row so its tiles keep the upper rows' width: 5
          // members at 3 per row leave one spacer.
          repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
        }
      }
    }
  }
}
