package app.dorvavio.homeapp

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

/** One object owns navigation; callers just ask it where to go. */
@Stable
class Navigator {
    /** Where to go, and the token that makes a repeat request still count as news. */
    data class Go(val panel: Panel, val n: Int)

    /**
     * Only goTo sets this, so the counter stays increasing.
     */
    var go by mutableStateOf<Go?>(null)
        private set

    /** What to highlight once we arrive. Null means nothing to show. */
    var highlight by mutableStateOf<String?>(null)

    /** Rises on every Ask request, so opening it twice in a row still refocuses the field. */
    var focusAsk by mutableStateOf(0)
        private set

    /** The go we have already scrolled for, so it settles once. */
    var handled = 0

    /** Where each panel sits, keyed by its title. */
    private val places = HashMap<String, LayoutCoordinates>()

    /** The scrolling viewport. */
    var viewport: LayoutCoordinates? = null

    /** Rises on every request to go back to the top. */
    var top by mutableStateOf(0)
        private set

    /** Open a panel. Asking the field to focus travels with the request. */
    fun goTo(p: Panel) {
        // The counter climbs even when the panel repeats, so a fresh Go is never equal to the last
        // one and observers see a second request to the same panel.
        go = Go(p, (go?.n ?: 0) + 1)
        if (p == Panel.ASK) focusAsk++
    }

    fun toTop() {
        top++
    }

    /** Record where a panel sits. Recording is not scrolling. */
    fun place(title: String, c: LayoutCoordinates) {
        places[title] = c
    }

    /** Where that panel is now, in list space, or null if it isn't placed or attached. */
    fun offsetOf(title: String, scroll: Int): Int? {
        // A missing entry, or coordinates from a panel that has left the layout, give null rather
        // than a stale position.
        val c = places[title] ?: return null
        if (!c.isAttached) return null
        val view = viewport ?: return null
        if (!view.isAttached) return null
        // Subtracting the viewport's root position gives a position relative to the viewport;
        // adding the scroll turns it into list space. A panel 300 above the viewport with scroll
        // 500 gives 200.
        return (c.positionInRoot().y - view.positionInRoot().y).toInt() + scroll
    }
}
