/*
 * Fills the panel's four state holders from fresh Tailscale and connector reads, in the order
 * listed, without switching threads itself, so any dispatching is left to the caller.
 */
package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import app.dorvavio.home.Connector
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Tailscale

/**
 * Reads current Tailscale + connector state into the panel's state holders.
 */
internal fun connectClaudeRefresh(
    config: HomeConfig,
    ts: MutableState<Tailscale.State?>,
    serving: MutableState<Boolean?>,
    listening: MutableState<Boolean?>,
    apps: MutableState<List<String>?>,
) {
    // Each holder gets its own separate read, so a change between calls can leave them out of
    // step.
    ts.value = Tailscale.state()
    serving.value = Tailscale.funnelServes()
    listening.value = connectorListening(config)
    apps.value = Connector.connectedApps(config)
}
