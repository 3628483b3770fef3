/*
 * Pulls the configured model through Ollama, feeding each progress callback into pulling and any
 * failure message into error, then refreshes check.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Ollama

/** Pull the configured model while reporting progress, then re-check. */
internal suspend fun modelCardPull(
    node: HomeNode,
    pulling: MutableState<Pair<String, Float>?>,
    error: MutableState<String?>,
    check: MutableState<Ollama.Check?>,
) {
    runCatching { Ollama.pull(node.config.ollama, node.config.model) { s, p -> pulling.value = s to p } }
        .onFailure { error.value = it.message }
    // Cleared after both success and failure so the progress display always ends.
    pulling.value = null
    modelCardRecheck(node, check)
}
