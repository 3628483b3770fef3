package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.ClaudeSessions
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipe
import app.dorvavio.home.Recipes
import java.net.InetAddress

// Any screen can ask: "have I shown this yet?" An absent guide reads as all-seen.
private val LocalGuide = staticCompositionLocalOf<GuideState?> { null }

/** One quiet line shown the first time you reach a screen, then never again. */
@Composable
fun FirstTimeHint(key: String) {
    val guide = LocalGuide.current ?: return
    // Keyed on key so a different hint on the same call site rereads its own seen flag instead of
    // reusing the last one's.
    var seen = remember(key) { mutableStateOf(guide.hintSeen(key)) }
    // A key with no text shows nothing and stays unmarked, so adding text later still shows it
    // once.
    val text = Hints.TEXT[key] ?: return
    if (seen.value) return
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(8.dp))
            .padding(10.dp),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        Text("💡", fontSize = 18.sp)
        Spacer(Modifier.width(8.dp))
        Text(text, Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 13.sp)
        // Flipping local state hides the hint at once without waiting for the guide to report
        // back.
        TextButton(onClick = { guide.markHint(key); seen.value = true }) { Text("Got it") }
    }
}

/**
 * Any lookup failure yields an empty name rather than an exception.
 */
private fun hostName(): String =
    runCatching { InetAddress.getLocalHost().hostName.removeSuffix(".local") }.getOrDefault("")

private fun sessionsHere(): List<FoundSession> =
    runCatching { ClaudeSessions().list().map { s -> FoundSession(s.name, s.state, s.running) } }.getOrDefault(emptyList())

private fun recipesHere(config: HomeConfig): List<FoundRecipe> =
    runCatching { Recipes.all(config).map { r -> FoundRecipe(r.asks.firstOrNull() ?: "/" + r.name, r.title, r.name) } }.getOrDefault(emptyList())

/**
 * Both "online" and "up" map to "up"; null and anything unrecognised read as "unknown".
 */
private fun stateOf(s: String?) = when (s) { "online", "up" -> "up"; "away" -> "away"; else -> "unknown" }
