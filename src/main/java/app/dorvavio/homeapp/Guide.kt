package app.dorvavio.homeapp

/**
 * The first-run guide's launch decisions, with no UI behind them so they can be checked.
 * Every decision here is made once, up front, so nothing runs per frame.
 */
object Guide {

    /**
     * What to do at launch, from persisted state: the first ever launch shows the welcome,
     * a launch with a pending setup opens step 0, and any later launch opens nothing.
     *
     * [tourStep] is 0-indexed and wins over everything else. [forceWelcome] shows the
     * welcome even when it has already been seen; it is ignored when [tourStep] is set.
     */
    fun atLaunch(
        setupPending: Boolean,
        welcomeSeen: Boolean,
        tourStep: Int? = null,
        forceWelcome: Boolean = false,
    ): Launch = when {
        // A tour step from the env hook skips both the welcome and the pending-setup check, so it
        // opens even on a first launch.
        tourStep != null -> Launch(welcome = false, tour = tourStep)
        // The welcome comes before setup, so a first launch with setup pending shows only the
        // welcome; step 0 follows via afterWelcome.
        forceWelcome || !welcomeSeen -> Launch(welcome = true, tour = null)
        setupPending -> Launch(welcome = false, tour = 0)
        else -> Launch(welcome = false, tour = null)
    }

    /** The step to open after the welcome is dismissed, read at that moment. */
    fun afterWelcome(setupPending: Boolean): Int? = if (setupPending) 0 else null

    /** atLaunch, reading the env hooks (DORVAVIO_TOUR_STEP is 1-indexed, DORVAVIO_WELCOME=1 forces the welcome). */
    fun launchFromEnv(setupPending: Boolean, welcomeSeen: Boolean): Launch {
        // The hook is 1-indexed, so "3" opens step 2; a value that is not a number is ignored, and
        // "0" gives -1, which is passed on as is.
        val tourStep = System.getenv("DORVAVIO_TOUR_STEP")?.toIntOrNull()?.let { it - 1 }
        return atLaunch(
            setupPending = setupPending,
            welcomeSeen = welcomeSeen,
            tourStep = tourStep,
            forceWelcome = System.getenv("DORVAVIO_WELCOME") == "1",
        )
    }
}
