package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode

/**
 * Asks the helpers to update `main` and shows their reply, or why the ask failed.
 */
internal suspend fun updateHelpersSaid(node: HomeNode, updateSaidState: MutableState<String>) {
    // A thrown error becomes the shown text, so the state always gets a string.
    val said = runCatching { node.helpers.update("main", false) }.getOrElse {
        "Couldn't ask: ${it.message}"
    }
    setHomeScreenUpdateSaid(updateSaidState, said)
}

private fun setHomeScreenUpdateSaid(said: MutableState<String>, v: String) { said.value = v }
