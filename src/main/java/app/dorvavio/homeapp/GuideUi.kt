package app.dorvavio.homeapp

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.delay

/** The in-app page navigator; null where none is provided. */
val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }

val LocalGuide = staticCompositionLocalOf<GuideState?> { null }

private val userHome = System.getProperty("user.home")

/** Follows a [Navigator]: a change of its top page scrolls the list back to the top, and a new
 *  `go` unfolds its panel, scrolls it into view and briefly highlights it. Without a provided
 *  navigator this does nothing. */
@Composable
fun FollowNavigator(
    scroll: ScrollState,
    // By default, open the panel's control setting only if it has control rows.
    unfold: (Panel) -> Unit = {
        if (it.title.isNotEmpty() && it.rows.any { sp -> sp.displayKey.startsWith("ctrl:") || sp.displayKey.startsWith("ui:") }) {
            applyTweak("/panel/${it.title}/uiOpen", "true")
        }
    }
) {
    val nav = LocalNavigator.current ?: return
    // Runs whenever the top page changes, but a top of 0 or below leaves the scroll where it is.
    LaunchedEffect(nav.top) { if (nav.top > 0) scroll.animateScrollTo(0) }

    val go = nav.go
    LaunchedEffect(go) {
        val g = nav.go ?: return@LaunchedEffect
        // Each go carries a number n; one already handled, or older than the last handled, is
        // skipped, so recomposition or a relaunch never replays it.
        if (g.n <= nav.handled) return@LaunchedEffect
        nav.handled = g.n
        val panel = g.panel
        // Open the panel, then give it a moment to expand before measuring its offset.
        unfold(panel)
        delay(150)
        // Scrolls to 12 pixels above the panel, clamped at 0; a panel whose offset is unknown is
        // not scrolled to.
        nav.offsetOf(panel.title, scroll.value)?.let { scroll.animateScrollTo((it - 12).coerceAtLeast(0)) }
        nav.highlight = panel.title
        // The highlight lasts 2.5 seconds, then clears.
        delay(2500)
        nav.highlight = null
    }
}
