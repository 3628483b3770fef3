package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeNode
import kotlinx.coroutines.delay

/**
 * Fetch a pairing code from the running app and keep refreshing it hourly
 * until the surrounding effect is cancelled.
 */
internal suspend fun phoneCardPairingLoop(
    status: HomeNode.Status,
    node: HomeNode,
    code: MutableState<String?>,
) {
    // When the app is not running, no code is fetched and the previous value stays.
    if (!status.running) return
    while (true) {
        // A failed fetch sets null rather than keeping a stale code.
        code.value = runCatching { node.pairingCode() }.getOrNull()
        // One hour is 3,600,000 ms.
        delay(60 * 60_000L)
    }
}
