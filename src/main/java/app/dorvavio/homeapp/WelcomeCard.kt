package app.dorvavio.homeapp

/** A card of the welcome view. */
data class WelcomeCard(
    val emoji: String,
    val title: String,
    val text: String,
    val panel: Panel? = null,
)
