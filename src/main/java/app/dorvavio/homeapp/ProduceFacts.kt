package app.dorvavio.homeapp

import androidx.compose.runtime.ProduceStateScope
import app.dorvavio.home.Discovery
import app.dorvavio.home.Facts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the facts on [Dispatchers.IO] and publishes [Discovery.facts] into this state producer.
 */
suspend fun ProduceStateScope<Facts>.produceFacts() {
    // The read runs off the caller's thread, and the state keeps its initial value until
    // Discovery.facts returns.
    value = withContext(Dispatchers.IO) { Discovery.facts() }
}
