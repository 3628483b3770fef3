package app.dorvavio.homeapp

/** The answer, laid out. */
data class AskAnswer(
    val text: String,
    val sources: List<String>,
    val actions: List<AskAction>,
    val passages: List<DocSection>,
)
