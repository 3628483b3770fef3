package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.dorvavio.home.AtRest
import app.dorvavio.home.Handoff
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.HomeNode
import app.dorvavio.home.Licence
import app.dorvavio.home.Ollama
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Starts Dorvavio Home: the data folder, its settings, and one window behind the licence. */
fun main() {
    val dir = File(System.getenv("DORVAVIO_HOME_DATA") ?: File(System.getProperty("user.home"), ".dorvavio-home").path)
    val config = HomeConfig(dir)
    Handoff.folder = File(dir, "handoffs")
    val guide = GuideState(dir)
    val licence = Licence(config)
    Look.appearance = Appearance.entries.find { it.name == guide.appearance } ?: Appearance.SYSTEM
    val updates = Updates.of(dir)
    // Bounds that no longer touch a screen (a monitor was unplugged) are dropped.
    val bounds = WindowBounds.parse(guide.windowBounds)?.takeIf { WindowBounds.onScreen(it) }
    application {
        val state = rememberWindowState(
            size = bounds?.let { DpSize(it.w.dp, it.h.dp) } ?: DpSize(1040.dp, 800.dp),
            position = bounds?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault,
        )
        LaunchedEffect(state) { snapshotFlow { state.size to state.position }.collect(SavedWindowCollector(state, guide)) }
        val screens = remember { mutableStateOf<Screens?>(null) }
        val licenceCard = remember { mutableStateOf(false) }
        val scope = androidx.compose.runtime.rememberCoroutineScope()
        Window(onCloseRequest = ::exitApplication, state = state, title = "Dorvavio Home") {
            MenuBar {
                Menu("Go") {
                    Item("Front page", shortcut = KeyShortcut(Key.One, meta = true)) { screens.value?.front() }
                    Item("Ask", shortcut = KeyShortcut(Key.K, meta = true)) { screens.value?.ask() }
                }
                Menu("View") {
                    for (a in Appearance.entries) RadioButtonItem(a.title, selected = Look.appearance == a) { Look.choose(a, guide) }
                }
                Menu("Help") {
                    Item("Guide") { screens.value?.openWelcome() }
                    // Screens is there only behind the gates, so the card never opens before them.
                    Item("Licence…") { if (screens.value != null) licenceCard.value = true }
                    Item("Show hints again") { screens.value?.resetHints() }
                    if (LoginItem.available) CheckboxItem("Open at login", LoginItem.on) { LoginItem.on = it }
                    UpdateItem(updates, {}) { scope.launch { updates?.run(byHand = true) } }
                }
            }
            DorvavioTheme { App(config, guide, licence, updates, screens, licenceCard) }
        }
    }
}

/** The gates in order: the licence, the lock, then Chief and the desk with the guide (and the licence card) over it. */
@Composable
fun App(
    config: HomeConfig, guide: GuideState, licence: Licence, updates: Updates? = null,
    holder: MutableState<Screens?> = remember { mutableStateOf(null) }, licenceCard: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    var usable by remember { mutableStateOf(licence.usable) }
    if (!usable) return LicenceScreen(licence, onUsable = { usable = licence.usable })
    val rest = remember { AtRest.of(config.dir) }
    var locked by remember { mutableStateOf(rest.locked) }
    if (locked) return LockedScreen(rest) { locked = rest.locked }
    // Chief starts here, behind both gates: the Home runs Chief, a staff machine its helper side.
    val node = remember { if (config.home) HomeNode(config).also { it.start() } else null }
    val helper = remember { if (config.home) null else HelperServer(config).also { it.start() } }
    val pending = { setupPending(config, node, helper) }
    val screens = remember { Screens(Guide.launchFromEnv(pending(), guide.welcomeSeen), guide, pending).also { holder.value = it } }
    // Closing the card reads the gate again: a key removed there stops Chief here.
    screens.closeLicence = { if (licenceCard.value) { licenceCard.value = false; usable = licence.usable } }
    CompositionLocalProvider(LocalGuide provides guide, LocalNavigator provides screens.nav) {
        Box(Modifier.fillMaxSize()) {
            Column { UpdateBanner(updates) {}; Desk(config, node, helper, screens) }
            // The guide and the tour cover the desk, and keep its clicks from reaching it.
            if (screens.welcome) Surface(Modifier.fillMaxSize(), color = P.win) {
                WelcomeScreen(config, { look(node, helper) }, remember { pending() }, screens::welcomeDone)
            }
            screens.tour?.let { Surface(Modifier.fillMaxSize(), color = P.win) { Tour(config, node, helper, it, screens) } }
            if (licenceCard.value) Surface(Modifier.fillMaxSize(), color = P.win) { LicenceScreen(licence, onUsable = {}, onClose = screens.closeLicence) }
        }
    }
}

/** What the guide and the ask box see: the Home's picture, or the staff machine's. */
suspend fun look(node: HomeNode?, helper: HelperServer?): Found = if (node != null) foundFromHome(node) else helperFound(helper!!)

/** Setup is pending on a Home while the phone isn't paired or the model isn't there yet; on a
 *  staff machine while it hasn't joined a Home. */
fun setupPending(config: HomeConfig, node: HomeNode?, helper: HelperServer?): Boolean =
    if (node == null) helper?.status?.value?.chief == null
    else node.status.value.owner == null || !runBlocking { modelReady(config) }

/** Whether Ollama answers and has the configured model. */
suspend fun modelReady(config: HomeConfig): Boolean =
    (Ollama.check(config.ollama) as? Ollama.Check.Up)?.let { Ollama.has(it.models, config.model) } == true

/** Starts this program again and leaves. */
fun relaunch() {
    val java = File(System.getProperty("java.home"), "bin/java").path
    ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "app.dorvavio.homeapp.MainKt").inheritIO().start()
    exitProcess(0)
}

/** Opens a terminal running [command]. */
fun openInTerminal(command: String) {
    val mac = System.getProperty("os.name").startsWith("Mac")
    runCatching {
        if (mac) ProcessBuilder("osascript", "-e", "tell application \"Terminal\" to do script \"${command.replace("\"", "\\\"")}\"").start()
        else ProcessBuilder("x-terminal-emulator", "-e", "sh", "-c", "$command; exec sh").start()
    }
}
