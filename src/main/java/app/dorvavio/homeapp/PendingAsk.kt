package app.dorvavio.homeapp

/** An ask the owner sent: its text and when it was sent. */
data class PendingAsk(val text: String, val at: Long)
