/*
 * Same private delegation to modelCardRecheck, passing node and check state through unchanged.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Ollama

private suspend fun modelCardRecheckSecond(node: HomeNode, check: MutableState<Ollama.Check?>) = modelCardRecheck(node, check)
