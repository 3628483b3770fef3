package app.dorvavio.homeapp

/** Tervetuloa-näkymän kortti. */
data class WelcomeCard(
    val emoji: String,
    val title: String,
    val text: String,
    val panel: Panel? = null,
)
