package app.dorvavio.homeapp

/**
 * One Claude Code session found on disk, shaped for the session picker: its [name], its
 * [state], and whether it is [running].
 */
data class FoundSession(val name: String, val state: String, val running: Boolean)
