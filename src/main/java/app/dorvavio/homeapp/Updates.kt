package app.dorvavio.homeapp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
