package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.Discovery
import app.dorvavio.home.Facts

/** The first welcome round reads the facts already held; later rounds gather them afresh. Any
 *  failure gives empty [Facts]. */
suspend fun welcomeFacts(round: MutableState<Int>): Facts {
    // Round zero uses the facts already held; any other value gathers again. A throw from either
    // path yields empty Facts.
    return runCatching { if (round.value == 0) Discovery.facts() else Discovery.gather() }.getOrNull() ?: Facts()
}
