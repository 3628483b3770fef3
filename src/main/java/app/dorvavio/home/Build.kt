package app.dorvavio.home

/** What this build was made from, so the desk can tell machines on another build apart. */
object Build {
    /** The commit, as the start passes it (`-Ddorvavio.commit=…`); empty when unknown. */
    val commit: String = System.getProperty("dorvavio.commit").orEmpty()
}
