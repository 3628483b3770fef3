package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Ollama

/** Looks at the node's Ollama again for the model card; [Ollama.check] runs off the main thread. */
internal suspend fun modelCardRecheck(node: HomeNode, check: MutableState<Ollama.Check?>) {
    check.value = Ollama.check(node.config.ollama)
}
