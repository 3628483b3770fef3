package app.dorvavio.homeapp

import androidx.compose.runtime.Composable

/** One slide of the tour. */
class TourStep(
    val emoji: String,
    val title: String,
    val pitch: String,
    /** Whether the forward button reads Next rather than Skip for now. */
    val ready: Boolean = true,
    /** Whether the step shows the logo. */
    val logo: Boolean = false,
    val body: @Composable () -> Unit,
)
