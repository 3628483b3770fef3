package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode

/** Asks the node from this window and counts the ask, whether or not it worked. */
internal suspend fun askAndCount(node: HomeNode, text: String, askedState: MutableState<Int>) {
    // A thrown error is swallowed so the count below still increases.
    runCatching { node.askFromWindow(text) }
    setHomeScreenAsked(askedState, homeScreenAsked(askedState) + 1)
}

private fun homeScreenAsked(asked: MutableState<Int>): Int = asked.value

private fun setHomeScreenAsked(asked: MutableState<Int>, v: Int) { asked.value = v }
