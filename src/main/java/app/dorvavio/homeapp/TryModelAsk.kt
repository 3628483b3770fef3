package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Ollama

/**
 * Asks the node's own model the question and shows its reply, or why there was none.
 */
internal suspend fun tryModelAsk(
    node: HomeNode,
    ask: MutableState<String>,
    answer: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Any failure of the call becomes a readable reply instead of an exception, so busy is still
    // cleared below.
    val reply = runCatching {
        Ollama.say(node.config.ollama, node.config.model, ask.value)
    }.getOrElse { "It didn't answer: ${it.message}" }
    // A blank reply gets an explanation so the answer never looks empty.
    answer.value = reply.ifBlank {
        "(It answered with nothing. Try another question.)"
    }
    busy.value = false
}
