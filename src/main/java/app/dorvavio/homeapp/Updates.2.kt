package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuScope

/**
 * The menu entry of [Updates]: restart into a ready update, or check for one.
 */
@Composable
fun MenuScope.UpdateItem(u: Updates?, stop: () -> Unit, check: () -> Unit) {
    // With no Updates instance, the menu shows no update entry at all.
    if (u == null) return
    when (val s = u.state) {
        is Updates.State.Ready -> Item(
            "Restart to update to ${s.release.version}",
            onClick = remember(u, stop) { { u.restart(stop) } },
        )
        else -> Item(
            "Check for updates…",
            onClick = check,
        )
    }
}

/**
 * Announces updates. A ready update is always shown; downloading, checking and "up to date" only
 * when the user asked, and failures when asked or not quiet. A dismissal hides the banner for the
 * state (or ready version) it was given for.
 */
@Composable
fun UpdateBanner(u: Updates?, stop: () -> Unit) {
    if (u == null) return
    // Keyed on u, so the daily loop restarts only when a different Updates instance arrives, not
    // on every recomposition.
    LaunchedEffect(u) { u.daily(stop) }

    val state = u.state
    // The dismissal key is the ready version, or the state's string form otherwise, so a new
    // version or a changed state shows the banner again.
    val seen = (state as? Updates.State.Ready)?.release?.version ?: state.toString()
    // Once dismissed, stay dismissed for this version or state.
    if (u.dismissed == seen) return
    // Idle never shows, and its words are empty for that reason.
    val shown = when (state) {
        is Updates.State.Ready -> true
        is Updates.State.Downloading, is Updates.State.Checking,
        is Updates.State.UpToDate -> u.asked
        is Updates.State.Failed -> u.asked || !state.quiet
        Updates.State.Idle -> false
    }
    if (!shown) return

    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val words = when (state) {
                    is Updates.State.Ready ->
                        "Dorvavio Home ${state.release.version} is ready. Restarting takes a few seconds; Chief is back right after."
                    is Updates.State.Downloading -> "Downloading Dorvavio Home ${state.version}…"
                    is Updates.State.Checking -> "Checking for updates…"
                    is Updates.State.UpToDate -> "Dorvavio Home ${state.version} is the latest version."
                    is Updates.State.Failed -> "Update: ${state.reason}."
                    Updates.State.Idle -> ""
                }
                Text(words, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                if (state is Updates.State.Ready) {
                    Button(onClick = { u.restart(stop) }) { Text("Restart and update") }
                }
                // Checking and downloading offer no dismiss button; the banner goes away only when
                // the state moves on.
                if (state !is Updates.State.Checking && state !is Updates.State.Downloading) {
                    // Clearing asked as well as recording the dismissal means later checking,
                    // downloading and up-to-date states stay hidden until the user asks again.
                    OutlinedButton(onClick = { u.dismissed = seen; u.asked = false }) {
                        Text(if (state is Updates.State.Ready) "Later" else "OK")
                    }
                }
            }
            if (state is Updates.State.Downloading) {
                // The bar is driven by state.done, read on each draw through the lambda form.
                LinearProgressIndicator(progress = { state.done }, modifier = Modifier.fillMaxWidth())
            }
            if (state is Updates.State.Ready && state.release.notes.isNotBlank()) {
                Text(state.release.notes, style = MaterialTheme.typography.bodySmall)
            }
            // Other copies are only mentioned once an update is ready, since that is when they
            // would be left behind.
            if (state is Updates.State.Ready && u.otherCopies.isNotEmpty()) {
                Text(
                    "Another copy of Dorvavio Home is at ${u.otherCopies.joinToString { it.path }}. " +
                        "It won't be updated; delete it so it can't be opened by mistake.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
