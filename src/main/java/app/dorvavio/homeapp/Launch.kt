package app.dorvavio.homeapp

/** What a launch shows: whether to welcome, and any tour step to show first. */
data class Launch(val welcome: Boolean, val tour: Int?)
