package app.dorvavio.homeapp

/** A folder path with its list of names. */
data class RepoFolder(
    val path: String,
    val names: List<String>,
)
