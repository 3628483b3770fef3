package app.dorvavio.homeapp

/** An issue on [machine]: its [title], its [text], and its [tone]. */
data class Issue(val tone: Tone, val machine: String, val title: String, val text: String)
