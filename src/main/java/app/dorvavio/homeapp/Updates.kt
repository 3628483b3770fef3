package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuScope
import app.dorvavio.home.SelfUpdate
import java.io.File
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * `SelfUpdate` wired into the app. The `check`/`download`/`stage` calls are synchronous, so they run
 * on `Dispatchers.IO`.
 */
class Updates private constructor(private val self: SelfUpdate) {
  sealed interface State {
    data object Idle : State
    data object Checking : State
    data class UpToDate(val version: String) : State
    data class Downloading(val version: String, val done: Float) : State
    data class Ready(val release: SelfUpdate.Release, val staged: File) : State

    /** `quiet` means a check that the user didn't start by hand failed. */
    data class Failed(val reason: String, val quiet: Boolean = false) : State
  }

  var state: State by mutableStateOf(State.Idle)
    private set

  /** Whether the user has asked for a check by hand. */
  var asked by mutableStateOf(false)

  /** The tag whose card the user dismissed. */
  var dismissed by mutableStateOf<String?>(null)

  /** Other copies of the app on this Mac, filled in once an update has been staged. */
  var otherCopies by mutableStateOf<List<File>>(emptyList())
    private set

  val version: String get() = self.current

  suspend fun run(byHand: Boolean) {
    if (byHand) {
      asked = true
      dismissed = null
    }

    // A check or download already in flight wins, but a by-hand call has already set asked and
    // cleared dismissed before this return.
    if (state is State.Checking || state is State.Downloading) return
    // An update that is already staged only waits for the restart.
    if (state is State.Ready) return

    state = State.Checking

    // Only the Checking state is set on the caller's context; the Downloading progress and
    // otherCopies writes happen on the IO thread inside this block.
    state = withContext(Dispatchers.IO) {
      when (val check = self.check()) {
        SelfUpdate.Check.UpToDate -> State.UpToDate(self.current)
        is SelfUpdate.Check.Failed -> State.Failed(check.reason, quiet = !byHand)
        is SelfUpdate.Check.Available -> runCatching {
          val running = MacInstall.runningBundle()
            ?: error("this copy isn't an installed app, so it can't replace itself")

          // canReplace returns a reason string when the bundle can't be replaced, and error turns
          // it into the failure message below.
          MacInstall.canReplace(running)?.let(::error)

          val zip = self.download(check.release) { done ->
            state = State.Downloading(check.release.version, done)
          }

          val staged = MacInstall.stage(zip, check.release.version, running)

          otherCopies = MacInstall.otherCopies(running)
          State.Ready(check.release, staged)
        }.getOrElse { error ->
          State.Failed("Dorvavio Home ${check.release.version} is out, but it couldn't be installed: ${error.message}")
        }
      }
    }
  }

  /**
   * Checks a minute after launch, then once a day for as long as the process runs.
   * [stop] is passed on to [restart].
   */
  suspend fun daily(stop: () -> Unit) {
    delay(1.minutes)
    while (true) {
      run(byHand = false)
      // DORVAVIO_TEST_UPDATE_RESTART: test hook that restarts right away once an update is ready.
      if (System.getenv("DORVAVIO_TEST_UPDATE_RESTART") == "1") restart(stop)
      delay(1.days)
    }
  }

  /**
   * Schedules the staged update to replace the running bundle after exit, then runs [stop] and exits.
   * Does nothing unless an update is ready and this copy is an installed bundle.
   */
  fun restart(stop: () -> Unit) {
    val ready = state as? State.Ready ?: return
    val running = MacInstall.runningBundle() ?: return

    // stop and exitProcess run only after the swap is scheduled, so a failed swap leaves the app
    // running with a Failed state.
    runCatching { MacInstall.swapAfterExit(ready.staged, running) }
      .onSuccess { stop(); exitProcess(0) }
      .onFailure { state = State.Failed("couldn't start the update: ${it.message}") }
  }

  companion object {
    /** `null` unless this is a stamped release build running on a Mac. */
    fun of(dataDir: File): Updates? {
      val (feed, current) = SelfUpdate.stamped() ?: return null
      // Both conditions must hold; a stamped build on another OS still gets no updater.
      if (!System.getProperty("os.name").startsWith("Mac")) return null

      return Updates(SelfUpdate(feed, current, File(dataDir, "updates")))
    }
  }
}

/**
 * The menu entry of [Updates]: restart into a ready update, or check for one.
 */
@Composable
fun MenuScope.UpdateItem(u: Updates?, stop: () -> Unit, check: () -> Unit) {
    // With no Updates instance, the menu shows no update entry at all.
    if (u == null) return
    when (val s = u.state) {
        is Updates.State.Ready -> Item(
            "Restart to update to ${s.release.version}",
            onClick = remember(u, stop) { { u.restart(stop) } },
        )
        else -> Item(
            "Check for updates…",
            onClick = check,
        )
    }
}

/**
 * Announces updates. A ready update is always shown; downloading, checking and "up to date" only
 * when the user asked, and failures when asked or not quiet. A dismissal hides the banner for the
 * state (or ready version) it was given for.
 */
@Composable
fun UpdateBanner(u: Updates?, stop: () -> Unit) {
    if (u == null) return
    // Keyed on u, so the daily loop restarts only when a different Updates instance arrives, not
    // on every recomposition.
    LaunchedEffect(u) { u.daily(stop) }

    val state = u.state
    // The dismissal key is the ready version, or the state's string form otherwise, so a new
    // version or a changed state shows the banner again.
    val seen = (state as? Updates.State.Ready)?.release?.version ?: state.toString()
    // Once dismissed, stay dismissed for this version or state.
    if (u.dismissed == seen) return
    // Idle never shows, and its words are empty for that reason.
    val shown = when (state) {
        is Updates.State.Ready -> true
        is Updates.State.Downloading, is Updates.State.Checking,
        is Updates.State.UpToDate -> u.asked
        is Updates.State.Failed -> u.asked || !state.quiet
        Updates.State.Idle -> false
    }
    if (!shown) return

    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val words = when (state) {
                    is Updates.State.Ready ->
                        "Dorvavio Home ${state.release.version} is ready. Restarting takes a few seconds; Chief is back right after."
                    is Updates.State.Downloading -> "Downloading Dorvavio Home ${state.version}…"
                    is Updates.State.Checking -> "Checking for updates…"
                    is Updates.State.UpToDate -> "Dorvavio Home ${state.version} is the latest version."
                    is Updates.State.Failed -> "Update: ${state.reason}."
                    Updates.State.Idle -> ""
                }
                Text(words, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                if (state is Updates.State.Ready) {
                    Button(onClick = { u.restart(stop) }) { Text("Restart and update") }
                }
                // Checking and downloading offer no dismiss button; the banner goes away only when
                // the state moves on.
                if (state !is Updates.State.Checking && state !is Updates.State.Downloading) {
                    // Clearing asked as well as recording the dismissal means later checking,
                    // downloading and up-to-date states stay hidden until the user asks again.
                    OutlinedButton(onClick = { u.dismissed = seen; u.asked = false }) {
                        Text(if (state is Updates.State.Ready) "Later" else "OK")
                    }
                }
            }
            if (state is Updates.State.Downloading) {
                // The bar is driven by state.done, read on each draw through the lambda form.
                LinearProgressIndicator(progress = { state.done }, modifier = Modifier.fillMaxWidth())
            }
            if (state is Updates.State.Ready && state.release.notes.isNotBlank()) {
                Text(state.release.notes, style = MaterialTheme.typography.bodySmall)
            }
            // Other copies are only mentioned once an update is ready, since that is when they
            // would be left behind.
            if (state is Updates.State.Ready && u.otherCopies.isNotEmpty()) {
                Text(
                    "Another copy of Dorvavio Home is at ${u.otherCopies.joinToString { it.path }}. " +
                        "It won't be updated; delete it so it can't be opened by mistake.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
