package app.dorvavio.homeapp

import androidx.compose.runtime.ProduceStateScope
import app.dorvavio.home.Discovery
import app.dorvavio.home.HomeConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Counts the repos found for [config] on [Dispatchers.IO]. Publishes 0 if the
 * scan fails.
 */
suspend fun ProduceStateScope<Int>.produceRepoCount(config: HomeConfig) {
    // Any exception from the scan, not just an empty result, shows as zero, so a failed scan and
    // no repos look the same to the UI.
    value = withContext(Dispatchers.IO) { runCatching { Discovery.repos(config).size }.getOrDefault(0) }
}
