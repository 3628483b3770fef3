package app.dorvavio.homeapp

import androidx.compose.runtime.ProduceStateScope
import app.dorvavio.home.Facts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the facts on [Dispatchers.IO] and publishes [readFacts] into this state producer.
 */
suspend fun ProduceStateScope<Facts>.produceFacts() {
    // The read runs off the caller's thread, and the state keeps its initial value until readFacts
    // returns.
    value = withContext(Dispatchers.IO) { readFacts() }
}
