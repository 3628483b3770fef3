package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Tailscale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns the public Funnel on or off. On success the config's connector flag
 * (and, when turning on, its URL) is updated; the outcome lands in the given
 * state holders, then whether Funnel serves is read again and busy is cleared.
 */
internal suspend fun connectClaudeToggle(
    config: HomeConfig,
    want: Boolean,
    s: Tailscale.State?,
    on: MutableState<Boolean?>,
    allow: MutableState<String?>,
    problem: MutableState<String?>,
    serving: MutableState<Boolean?>,
    busy: MutableState<Boolean>,
) {
    // Funnel changes run on the IO dispatcher; the caller's context resumes for the state writes
    // below.
    when (val c = withContext(Dispatchers.IO) { if (want) Tailscale.funnelOn() else Tailscale.funnelOff() }) {
        Tailscale.Change.Done -> {
            config.connector = want
            // The URL comes from the state passed in, so a null state or public URL stores null.
            if (want) config.connectorUrl = s?.publicUrl
            on.value = want
        }
        is Tailscale.Change.Allow -> {
            // An Allow outcome leaves the config and the on flag untouched; only the URL to visit
            // is shown.
            allow.value = c.url
        }
        is Tailscale.Change.Failed -> {
            problem.value = c.message
        }
    }
    // Serving is read again whatever the outcome, so a failed or pending change still shows the
    // real Funnel status.
    serving.value = withContext(Dispatchers.IO) { Tailscale.funnelServes() }
    // Busy is cleared last, and only if nothing above throws.
    busy.value = false
}
