package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipe

/** One-tap: run the recipe here, then show the answer. */
internal suspend fun recipesCardRun(
    recipe: Recipe,
    config: HomeConfig,
    answer: MutableState<Pair<String, String>?>,
    running: MutableState<String?>,
) {
    // The answer is stored before running is cleared, so the result shows as the spinner stops.
    val text = runHere(config, recipe)
    answer.value = recipe.name to text
    running.value = null
}
