package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState

import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipes

/**
 * Runs the recipe named by [act] here and stores its outcome in [ran], paired with the
 * asked question; when the recipe is missing or gives no text, a not-here note is stored.
 */
suspend fun runAskRecipe(
    config: HomeConfig,
    act: AskAction.RunRecipe,
    ran: MutableState<Pair<String, String>?>
) {
    // The first recipe whose name matches exactly wins; a renamed or removed recipe gives null
    // here.
    val r = Recipes.all(config).firstOrNull { it.name == act.name }
    val text = r?.let { runHere(config, it) }
    // The question is kept with the result, so the shown outcome stays tied to what was asked.
    ran.value = act.ask to (text ?: "That recipe isn't on this computer any more.")
}
