package app.dorvavio.homeapp

import app.dorvavio.home.InventoryEntry
import app.dorvavio.home.LoadHistory

/** One machine of the ensemble, as its tile shows it. */
data class Member(
    val name: String,
    val role: String,
    val tone: Tone,
    val status: String,
    val build: String,
    val me: Boolean,
    /** The machine's inventory entry, or null when it hasn't sent one. */
    val entry: InventoryEntry? = null,
    /** How many repos the machine carries. */
    val repos: Int = 0,
    /** What its update is doing, in words, while one is under way or stuck. Empty otherwise. */
    val update: String = "",
    /** The machine's load series. Null when it hasn't reported. */
    val load: LoadHistory? = null,
) {
    /**
     * Shared placeholder so every member without a build shows the same mark.
     */
    companion object {
        /** The build shown when there is none. */
        const val NO_BUILD = "-"
    }
}
