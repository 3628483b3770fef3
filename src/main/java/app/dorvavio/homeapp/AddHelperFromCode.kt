/*
 * Adds the code typed into the helpers card to the node's helpers, first stripping a pasted
 * command prefix. On success it shows the greeting, clears the input and reloads the list; on
 * failure it shows the error message.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HelperLink
import app.dorvavio.home.HomeNode

internal suspend fun addHelperFromCode(
    node: HomeNode,
    codeState: MutableState<String>,
    resultState: MutableState<String>,
    helpersState: MutableState<List<HelperLink>>,
) {
    val helpers = node.helpers
    // Trimming first lets the prefix match despite leading spaces, e.g. "  svayad helper add abc "
    // becomes "abc".
    val code = helpersCardCode(codeState).trim().removePrefix("svayad helper add").trim()
    helpers.add(code).onSuccess { (_, hello) ->
        setHelpersCardResult(resultState, "✓ Added. $hello")
        setHelpersCardCode(codeState, "")
        // The list is read again after the add so it includes the new helper.
        setHelpersCardHelpers(helpersState, node.helpers.all)
    }.onFailure { setHelpersCardResult(resultState, "Couldn't add it: ${it.message}") }
}

// Accessors for the helpers card's state.
private fun helpersCardCode(code: MutableState<String>): String = code.value

private fun setHelpersCardCode(code: MutableState<String>, v: String) { code.value = v }

private fun setHelpersCardHelpers(helpers: MutableState<List<HelperLink>>, v: List<HelperLink>) { helpers.value = v }

private fun setHelpersCardResult(result: MutableState<String>, v: String) { result.value = v }
