package app.dorvavio.homeapp

import androidx.compose.runtime.internal.StabilityInferred

/** An ask the owner sent: its text and when it was sent. */
@StabilityInferred(parameters = 1)
data class PendingAsk(val text: String, val at: Long)
