package app.dorvavio.homeapp

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

/** The window's remembered bounds: to an "x,y,w,h" string and back. */
data class WindowBounds(val x: Int, val y: Int, val w: Int, val h: Int) {
    fun text(): String = "$x,$y,$w,$h"

    companion object {
        const val MIN_W = 640
        const val MIN_H = 520

        /** The remembered bounds, or null unless there are exactly four numbers; width and height are raised to at least the minimum. */
        fun parse(s: String?): WindowBounds? {
            if (s == null) return null
            // Non-numeric pieces are dropped, so "1,x,3,4,5" still leaves four numbers and parses.
            val v = s.split(',').mapNotNull { it.trim().toIntOrNull() }
            if (v.size != 4) return null
            // Only size is clamped: a width of 300 becomes 640, while x and y are kept as given.
            return WindowBounds(v[0], v[1], v[2].coerceAtLeast(MIN_W), v[3].coerceAtLeast(MIN_H))
        }

        /** Does the window's visible top strip touch any screen in use? */
        fun onScreen(b: WindowBounds, screens: List<Rectangle> = screenBounds()): Boolean =
            screens.any { it.intersects(Rectangle(b.x, b.y, b.w, 40)) }

        /**
         * Any failure, such as a headless environment, gives no screens, so onScreen returns
         * false.
         */
        private fun screenBounds(): List<Rectangle> = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .map { it.defaultConfiguration.bounds }
        }.getOrDefault(emptyList())
    }
}
