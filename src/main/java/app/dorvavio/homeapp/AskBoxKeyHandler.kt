/*
 * Turns an Enter key-down in the ask-box into a call to askBoxSubmit, handing on every shared
 * state holder, the lookup callback and the config unchanged, so the handler keeps no state of its
 * own.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import app.dorvavio.home.HomeConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The key handler the ask-box uses as its `onKeyEvent`. Enter on a key-down submits the
 * question and returns true (consumed); any other key returns false.
 */
class AskBoxKeyHandler(
    private val scope: CoroutineScope,
    private val question: MutableState<String>,
    private val job: MutableState<Job?>,
    private val home: Boolean,
    private val corpus: List<DocSection>,
    private val asked: MutableState<String>,
    private val worded: MutableState<String?>,
    private val ran: MutableState<Pair<String, String>?>,
    private val thinking: MutableState<Boolean>,
    private val cache: MutableState<Pair<Long, Found>?>,
    private val look: suspend () -> Found,
    private val answer: MutableState<AskAnswer?>,
    private val config: HomeConfig
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Checking the event type matters because one press sends both a down and an up event;
        // without it, one Enter would submit twice.
        if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
            // The arguments are positional, and question and asked are both MutableState<String>,
            // so swapping them would still compile.
            askBoxSubmit(
                scope, question, job, home, corpus, asked,
                worded, ran, thinking, cache, look, answer, config
            )
            return true
        }
        // Returning false passes every other key on to normal handling.
        return false
    }
}
