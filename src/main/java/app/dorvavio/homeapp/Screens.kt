package app.dorvavio.homeapp

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf

/**
 * What can be on screen, where it can go, and whether the welcome or tour is up.
 *
 * One holder owns the routing (`nav`) and the guide state (`tour`, `welcome`), so readers
 * observe each value separately.
 */
@Stable
class Screens(
    launch: Launch,
    val guide: GuideState,
    private val setupPending: () -> Boolean,
) {
    /** Which tour step is showing, or null when no tour is up. */
    private val tourState = mutableStateOf(launch.tour)
    var tour: Int?
        get() = tourState.value
        set(value) { tourState.value = value }

    /** Whether the first-run welcome is showing. */
    private val welcomeState = mutableStateOf(launch.welcome)
    var welcome: Boolean
        get() = welcomeState.value
        set(value) { welcomeState.value = value }

    /** Bumped to make panels drop what they were showing, see [resetHints]. */
    private val epochState = mutableStateOf(0)
    var epoch: Int
        get() = epochState.value
        set(value) { epochState.value = value }

    /** Which panel is on screen. */
    val nav = Navigator()

    /** Closes the licence card; handed in by whoever shows it. */
    var closeLicence: () -> Unit = {}

    // ===== Navigation: one function per user action =====
    //
    // A screen only delegates here; it never writes `nav` itself.

    /** Marks the welcome as seen if it was showing, then hides it. */
    private fun leaveWelcome() {
        // Checked before hiding, so only a welcome that was actually showing is recorded as seen;
        // closing from a tour or panel leaves the flag alone.
        if (welcome) guide.welcomeSeen = true
        welcome = false
    }

    /** The welcome's own button: which tour follows depends on whether setup is still
     *  pending, and that is read fresh here. */
    fun welcomeDone() {
        // Leaving first records the welcome as seen before the next tour is chosen.
        leaveWelcome()
        tour = Guide.afterWelcome(setupPending())
    }

    /** Shows the welcome again, closing any tour. */
    fun openWelcome() {
        // Cleared first so the welcome never shows on top of a running tour.
        tour = null
        welcome = true
    }

    /** Leaves the welcome and starts the tour at [step]. */
    fun openTour(step: Int) {
        leaveWelcome()
        tour = step
    }

    /** Closes the welcome, the tour and the licence card, then shows [p]. */
    fun show(p: Panel) {
        // Every overlay is dropped before navigating, so the new panel is never hidden behind the
        // welcome, a tour or the licence card.
        leaveWelcome()
        tour = null
        closeLicence()
        nav.goTo(p)
    }

    /** Back to the top of the desk. */
    fun front() {
        // Same teardown as show, so reaching the top never leaves an overlay open.
        leaveWelcome()
        tour = null
        closeLicence()
        nav.toTop()
    }

    /** Opens the ask panel. */
    fun ask() = show(Panel.ASK)

    /** Clears dismissed hints and bumps [epoch] so panels drop what they were showing. */
    fun resetHints() {
        guide.resetHints()
        // Panels keyed on epoch see a new value even when the cleared hints look unchanged, e.g. 3
        // becomes 4.
        epoch += 1
    }

    /** One handler for every action a reply can carry. Adding one to [AskAction] stops this
     *  compiling until it is handled here. */
    fun act(a: AskAction): Unit = when (a) {
        is AskAction.OpenPanel -> show(a.panel)
        AskAction.ShowWelcome -> openWelcome()
        // Step 0 is the first slide of the tour.
        AskAction.SetupTour -> openTour(0)
        is AskAction.RunRecipe -> {}
    }
}
