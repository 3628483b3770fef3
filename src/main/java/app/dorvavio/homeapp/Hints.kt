/*
 * Holds fixed hint texts for directory groups in one map, keyed by the string constants below so
 * callers and the map use the same spelling.
 */
package app.dorvavio.homeapp

/** Short hints for directory groups, keyed by group. */
object Hints {
    /**
     * A key outside these four finds no entry, so a lookup on the map returns null.
     */
    const val INVENTORY = "inventory"
    const val OPEN_ENDED = "openEnded"
    const val MORE = "more"
    const val OLD_HANDOFFS = "oldHandoffs"

    /**
     * This read-only map is built once, when the object is first used, and has one entry for each
     * key above.
     */
    val TEXT = mapOf(
        INVENTORY to "This is the machine's inventory: what it found out about itself (hardware, tools, recipes, repos). Chief routes work by it, e.g. iOS work to a Mac with Xcode. Cloud accounts and services will show here later.",
        OPEN_ENDED to "Open-ended recipes run whatever prompt or script you write into them. Prefer a ready-made one; use these for a job you ask for often.",
        MORE to "Extras add web search and drawing, Gardens lists where Chief is a member, Activity is the log. Nothing here is needed day to day.",
        OLD_HANDOFFS to "Handoffs untouched for three days, and ones you marked not needed, fold away here. Their branches are still there until you merge or strike them.",
    )
}
