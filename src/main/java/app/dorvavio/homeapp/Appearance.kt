package app.dorvavio.homeapp

/**
 * How the app shows itself.
 */
enum class Appearance(val title: String) {
    /**
     * The title is the text shown for each choice.
     */
    SYSTEM("Match the system"),
    DARK("Dark"),
    LIGHT("Light")
}
