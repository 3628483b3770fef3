/*
 * Lists the panels the app can show, each with a display title, flags for the home computer and
 * for a helper, and search keywords. on() picks the flag for the current computer, and byTitle
 * finds a panel by its title.
 */
package app.dorvavio.homeapp

enum class Panel(
    val title: String,
    /** Whether the panel shows on the home computer. */
    val home: Boolean,
    /** Whether the panel shows on a helper computer. */
    val helper: Boolean,
    val keywords: Set<String>,
) {
    /**
     * ASK, FOLDERS, RECIPES and ACTIVITY are the only panels with both flags true, so they show on
     * either kind of computer.
     */
    ASK("Ask Dorvavio Home", true, true, setOf("ask", "question", "help")),
    PHONE("Your phone", true, false, setOf("phone", "pair", "qr", "scan", "garden", "iphone", "pixel")),
    MODEL("Model", true, false, setOf("model", "ollama", "brain", "llm", "gpt", "download", "think")),
    FOLDERS("Folders Chief may read", true, true, setOf("folder", "read", "find", "file", "share", "document")),
    RECIPES("Recipes", true, true, setOf("recipe", "job", "run", "word", "command", "template")),
    /**
     * HELPERS shares several keywords with YOUR_HOME, but one is home-only and the other
     * helper-only.
     */
    HELPERS("Helpers", true, false, setOf("helper", "staff", "machine", "computer", "laptop", "code", "add", "tailscale")),
    YOUR_HOME("Your Home", false, true, setOf("helper", "staff", "machine", "computer", "home", "chief", "connect", "code", "inventory", "team")),
    CLAUDE("Claude Code", false, true, setOf("claude", "session", "transcript")),
    HANDOFF("Developer handoff", false, true, setOf("handoff", "brief", "worktree", "branch", "project", "repo")),
    HANDOFFS("Recent handoffs", false, true, setOf("handoff", "resume", "waiting", "finished")),
    EXTRAS("Extras", true, false, setOf("extra", "search", "searxng", "comfy", "comfyui", "draw", "web")),
    GARDENS("Gardens", true, false, setOf("garden", "member")),
    ACTIVITY("Activity", true, true, setOf("activity", "log", "error", "problem"));

    /** Whether the panel shows on the home computer (true) or on a helper (false). */
    fun on(home: Boolean) = if (home) this.home else helper

    companion object {
        // Panels grouped under "More".
        val MORE = setOf(EXTRAS, GARDENS, ACTIVITY)
        /**
         * Matches the title exactly, case included, and returns null when no panel has it.
         */
        fun byTitle(title: String) = entries.find { it.title == title }
    }
}
