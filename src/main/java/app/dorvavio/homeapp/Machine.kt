package app.dorvavio.homeapp

import app.dorvavio.home.InventoryEntry

/** A machine as a list shows it: its name and state, the skills it can run,
 *  its inventory entry when there is one, and how many repos it has. */
data class Machine(
    val name: String,
    val state: String,
    /** Empty unless given. */
    val skills: String = "",
    /** The inventory entry, or null when there is none. */
    val entry: InventoryEntry? = null,
    /** Number of repos on this machine. */
    val repos: Int = 0,
) {
    /** Status dot: green when up, white when away, yellow otherwise. */
    val dot: String
        get() = when (state) {
            // Any state besides UP and AWAY, UNKNOWN included, gets the yellow dot.
            UP -> "🟢"
            AWAY -> "⚪"
            else -> "🟡"
        }

    /**
     * The state strings the dot compares against; a state spelled any other way shows yellow.
     */
    companion object {
        const val UP = "up"
        const val AWAY = "away"
        const val UNKNOWN = "unknown"
    }
}
