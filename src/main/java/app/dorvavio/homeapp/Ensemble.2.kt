package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Hero block: a headline, an optional subtitle and a row of action buttons.
@Composable fun Hero(h: Headline, actions: @Composable () -> Unit = {}) {
  Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // Only WARN and BAD get their own colour; every other tone falls back to ink.
    Text(h.text, color = when(h.tone){ Tone.WARN->P.warn; Tone.BAD->P.bad; else->P.ink }, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.6).sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 36.sp)
    // An empty subtitle is skipped entirely, so it adds no column gap.
    if (h.sub.isNotEmpty()) SelectionContainer { Text(h.sub, color = P.dim, fontSize = 14.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center, lineHeight = 21.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
    // The row is composed even when no actions are passed, so an empty hero still ends with 16dp
    // of blank space: 8dp column gap plus 8dp top padding.
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { actions() }
  }
}
