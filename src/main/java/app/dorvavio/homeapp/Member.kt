package app.dorvavio.homeapp

import app.dorvavio.home.InventoryEntry
import app.dorvavio.home.LoadHistory

/** One person in the household. */
data class Member(
    val name: String,
    val role: String,
    val tone: Tone,
    val status: String,
    val build: String,
    val me: Boolean,
    /** The computer this person reaches Dorvavio through, or null when they don't. */
    val entry: InventoryEntry? = null,
    /** How many repos the computer carries. 0 when there isn't one. */
    val repos: Int = 0,
    /** When the computer last handed over its state. Empty when it hasn't. */
    val update: String = "",
    /** The computer's load series. Null when it hasn't reported. */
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
