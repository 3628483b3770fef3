/*
 * Shows a card for publishing the local connector port to the internet through Tailscale Funnel,
 * with a switch to turn it on and off. A loop polls Tailscale state, whether Funnel is publishing,
 * whether the connector port answers locally, and which apps are signed in, and the card derives
 * readiness and restart warnings from those values. The switch asks Tailscale to change Funnel off
 * the main thread, and if turning it on fails it also turns Funnel off again. Check draws one
 * checklist row and Steps draws a numbered instruction list.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.Chief
import app.dorvavio.home.Connector
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Tailscale
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Connect → Claude: publish only the connector door through Tailscale Funnel,
 * with a switch to turn it on and off.
 */

// True when something accepts connections on the local connector port.
internal fun connectorListening(config: HomeConfig): Boolean =
    runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", config.connectorPort), 300); true } }
        .getOrDefault(false)

/**
 * Keeps all state in remembered Compose values, so it lasts only while the card is composed; the
 * polling loop and the switch handler both write into it and recomposition redraws the card.
 */
@Composable
fun ConnectClaudeCard(config: HomeConfig, phoneConnected: Boolean) {
    val scope = rememberCoroutineScope()
    // Null means no Tailscale reading has arrived yet, which the card shows as "Looking for
    // Tailscale…".
    var tailscale by remember { mutableStateOf<Tailscale.State?>(null) }
    var serving by remember { mutableStateOf(false) }
    // The first value is read while the card is first composed, and the polling loop then keeps it
    // current.
    var listening by remember { mutableStateOf(connectorListening(config)) }
    var apps by remember { mutableStateOf(Connector.connectedApps(config)) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Admin page address taken from the last Funnel error; while it is set, the "Allow Funnel" row
    // stays visible even if Tailscale reports Funnel and HTTPS as allowed.
    var allow by remember { mutableStateOf<String?>(null) }
    // Starts from the saved config decision, not from what is running.
    var on by remember { mutableStateOf(config.connector) }
    // The switch records the decision; listening is what's actually running.
    // A difference means a restart is needed to take effect.
    LaunchedEffect(Unit) {
        // Runs until the card leaves composition, when the effect's coroutine is cancelled at the
        // delay.
        while (true) {
            withContext(Dispatchers.IO) {
                // A null reading is skipped, so the card keeps the last known state instead of
                // falling back to "Looking for Tailscale…".
                Tailscale.state(config)?.let { tailscale = it }
                serving = Tailscale.funnelPublishing(config)
                listening = connectorListening(config)
                apps = Connector.connectedApps(config)
            }
            delay(5000)
        }
    }
    val ts = tailscale
    // For example, the switch is on but nothing answers on the connector port, so drift is true
    // and the card asks for a restart to open the door.
    val drift = on != listening
    // Turning the switch on needs all three conditions; turning it off does not, as the enabled
    // rule on the switch shows.
    val ready = phoneConnected && ts?.running == true && ts.host != null
    Section("Use Dorvavio Home from Claude") {
        Hint(
            "Claude (and ChatGPT) can then hand work to this Home, ask Chief about your projects, and check what's running, from a chat or a voice conversation. Only this one door is published on the internet; Chief, your gardens and helpers stay private.",
        )
        Check(phoneConnected, "Your phone is connected", "Connect your phone first (step 3): Claude's sign-in code arrives in Chief of Staff.")
        when {
            ts == null -> Check(null, "Looking for Tailscale…", "")
            !ts.installed -> Check(
                false,
                "Tailscale",
                "Install Tailscale, a free private network, and sign in.",
            ) { SmallButton("Install", true) { open(Tailscale.INSTALL) } }
            ts.running && ts.host != null -> Check(true, "Tailscale: ${ts.host}", "")
            else -> Check(false, "Tailscale", "Open Tailscale and sign in.") {
                SmallButton("Open Tailscale", false) { Tailscale.open() }
            }
        }
        // Check everything Funnel needs before the switch: tailnet policy and
        // HTTPS live at the tailnet level, so without them "on" can only fail.
        if (ts != null && ts.running && ts.host != null) {
            // The allow check has to pass as well, so after a Funnel error the row stays unchecked
            // and keeps its button until the user toggles again.
            if (ts.funnelAllowed && ts.httpsAllowed && allow == null) {
                Check(true, "Funnel is allowed", "")
            } else {
                Check(
                    false,
                    "Allow Funnel in Tailscale",
                    "Your Tailscale network has to allow this computer to publish one address. In " +
                        "Tailscale's admin page, turn on HTTPS certificates and Funnel (Tailscale shows " +
                        "the switch), then come back.",
                ) {
                    SmallButton("Open Tailscale's page") {
                        // Uses the address taken from the error when there is one, otherwise a
                        // fixed admin page.
                        open(allow ?: "https://login.tailscale.com/admin/acls/file")
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Let Claude reach Dorvavio Home",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
            // Enabled when no request is running and either the switch is on, so it can always be
            // turned off, or every readiness check passes.
            Toggle(on, enabled = !busy && (on || ready)) { want ->
                busy = true
                problem = null
                allow = null
                scope.launch {
                    val err = withContext(Dispatchers.IO) {
                        // Returns null on success, or an error message that is shown to the user.
                        Tailscale.setConnectorFunnel(
                            config,
                            on = want,
                            cert = ts?.cert,
                            port = config.connectorPort,
                        )
                    }
                    if (err == null) {
                        // On success the card updates on and serving right away instead of waiting
                        // up to five seconds for the next poll.
                        on = want
                        serving = want
                    } else {
                        problem = err
                        allow = Tailscale.adminUrl(err)
                        // A failed "on" leaves the funnel dormant: make sure
                        // nothing is still published.
                        if (want) {
                            withContext(Dispatchers.IO) {
                                Tailscale.setConnectorFunnel(config, false, ts?.cert, config.connectorPort)
                            }
                            serving = false
                        }
                    }
                    // Cleared on both the success and the error path, which enables the switch
                    // again.
                    busy = false
                }
            }
        }
        if (busy) Hint("Asking Tailscale…")
        problem?.let { message ->
            IssueBlock(
                tone = Tone.BAD,
                title = "Tailscale said no",
                text = message,
            )
        }
        // The connector starts when the app opens, so changing the switch only takes effect after
        // a restart; Chief.kick is offered to do that.
        if (drift) {
            IssueBlock(
                tone = Tone.WARN,
                title = if (on) "Restart to open the door" else "Restart to close the door",
                text = "Chief starts the connector when Dorvavio Home opens.",
                actions = { SmallButton("Restart now", true) { Chief.kick() } },
            )
        }
        val url = config.connectorUrl?.trimEnd('/')
        if (on && url != null) {
            Hairline()
            Text("Your connector address", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Mono("$url/mcp", modifier = Modifier.weight(1f))
                CopyButton { "$url/mcp" }
            }
            // The switch says on but the last poll found Funnel not publishing, so the card
            // suggests toggling again.
            if (!serving) {
                Hint("Funnel isn't publishing it right now. Switch it off and on again.")
            }
            Steps(
                "In Claude (claude.ai or the desktop app)",
                listOf(
                    "Plugins in the sidebar → Add → Add custom connector. (On some accounts: Customize or Settings → Connectors.)",
                    "Name: Dorvavio Home. URL: the address above. Continue.",
                    "If Claude asks: Sign in now, and for the OAuth client Register automatically. Then Add.",
                    "Press Connect. A page asks for a six-digit code: Chief has just sent it to Chief of Staff on your phone.",
                    "In a chat: + → Plugins → switch Dorvavio Home on. Try: \"What's my Dorvavio Home doing?\"",
                ),
            )
            SmallButton("Step by step, with pictures") { open("https://guide.example/claude") }
            Steps(
                "In ChatGPT (not tried yet)",
                listOf(
                    "Settings → Apps & Connectors → Advanced → Developer mode on, then Create.",
                    "Same address, authentication OAuth; the same six-digit code arrives in Chief of Staff.",
                ),
            )
            // Lists app names from the last poll, joined with commas.
            Text(
                if (apps.isEmpty()) "No app has signed in yet." else "Signed in: ${apps.joinToString(", ")}",
                color = if (apps.isEmpty()) P.ink3 else P.up,
                fontSize = 13.sp,
            )
            if (apps.isNotEmpty()) {
                SmallButton("Sign every app out") {
                    // The list is emptied locally right away; the next poll reads it again from
                    // Connector.connectedApps.
                    Connector.reset(config)
                    apps = emptyList()
                }
            }
        }
    }
}

@Composable
private fun Check(
    ok: Boolean?,
    title: String,
    todo: String,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            when (ok) { true -> "✓"; false -> "○"; null -> "…" },
            color = if (ok == true) P.up else P.ink3,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = P.ink, fontSize = 14.sp)
            if (ok != true && todo.isNotBlank()) Text(todo, color = P.ink2, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // The action, such as an Install or Open button, appears only while the step is not done.
        if (ok != true) action?.invoke()
    }
}

/**
 * Draws a shaded box with a title and the lines numbered from 1 in a fixed-width column, so the
 * wrapped text stays aligned.
 */
@Composable
private fun Steps(title: String, lines: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(P.raise, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        lines.forEachIndexed { i, line ->
            Row {
                Text("${i + 1}.", modifier = Modifier.width(20.dp), color = P.ink2, fontSize = 13.sp)
                Text(line, color = P.ink2, fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}
