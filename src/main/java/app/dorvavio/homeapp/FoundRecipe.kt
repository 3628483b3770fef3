package app.dorvavio.homeapp

/** An automation: its ask, its title and its name. */
data class FoundRecipe(
    val ask: String,
    val title: String,
    val name: String,
)
