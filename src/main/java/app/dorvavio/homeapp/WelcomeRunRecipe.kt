package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState

import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipes

/**
 * Runs the recipe called [name] here and stores its outcome in [ran], paired with the
 * index [i]; like [runAskRecipe], a missing recipe or no text stores the not-here note.
 */
suspend fun runWelcomeRecipe(
    config: HomeConfig,
    i: Int,
    name: String,
    ran: MutableState<Pair<Int, String>?>
) {
    // As in the ask box, the first exact name match is taken; no match leaves the text null.
    val r = Recipes.all(config).firstOrNull { it.name == name }
    val text = r?.let { runHere(config, it) }
    // Pairing with the index marks which welcome entry the outcome belongs to.
    ran.value = i to (text ?: "That recipe isn't on this computer any more.")
}
