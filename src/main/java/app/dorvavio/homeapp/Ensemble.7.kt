package app.dorvavio.homeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.LoadBoard

/**
 * The Load block: a clickable header with the load summary and a chevron,
 * followed by the board view while the block is open. Renders nothing when
 * no board row has a verdict.
 */
@Composable
fun LoadBlock(members: List<Member>) {
    val board = boardRows(members).map { it.first }
    // Returning before remember drops the expanded state while no verdict exists, so the block
    // reopens expanded once verdicts return.
    if (board.none { it.verdict != null }) return

    // Collapsible: collapsed shows a one-line load summary; expanded also shows
    // the board view. Starts expanded.
    var expanded by remember { mutableStateOf(true) }
    // Highest verdict level on the board, or 0 when no row carries one; 0 keeps the summary in
    // neutral ink instead of a level color.
    val worst = board.mapNotNull { it.verdict?.level }.maxOrNull() ?: 0

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Load", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Weight 1 lets the summary take the leftover width, keeping the chevron at the row's
            // end; long summaries are cut to one line.
            Text(LoadBoard.summary(board), modifier = Modifier.weight(1f),
                color = if (worst == 0) P.ink2 else levelColor(worst), fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(if (expanded) "⌄" else "›", color = P.ink3, fontSize = 18.sp)
        }
        if (expanded) LoadBoardView(members)
    }
}
