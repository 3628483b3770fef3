package app.dorvavio.homeapp

/** Restart action: a reference to [relaunch]. */
val relaunchAction: () -> Unit = ::relaunch
