/*
 * Private one-line wrapper that delegates straight to modelCardRecheck with the same node and
 * check.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Ollama

private suspend fun modelCardRecheckFirst(node: HomeNode, check: MutableState<Ollama.Check?>) = modelCardRecheck(node, check)
