package app.dorvavio.homeapp

data class DocSection(
    val source: String,
    val heading: String,   // section heading, or "" if none
    val text: String,
) {
    /**
     * Empty heading cites source alone; otherwise e.g. "Guide › Setup".
     */
    val cite: String get() = if (heading.isEmpty()) source else "$source › $heading"
}
