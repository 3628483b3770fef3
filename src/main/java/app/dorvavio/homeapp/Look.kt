package app.dorvavio.homeapp

import androidx.compose.runtime.mutableStateOf

/** The look Chief wears: which [Appearance] it follows, as one live state the app re-themes from. */
object Look {
    /**
     * Starts at SYSTEM on each launch until a stored choice is applied through choose or the
     * setter.
     */
    private val appearanceState = mutableStateOf(Appearance.SYSTEM)

    /** The current choice, as a state so a change re-themes everything that reads it. */
    var appearance: Appearance
        get() = appearanceState.value
        set(value) {
            appearanceState.value = value
        }

    /** Choose [a]: repaint at once and store it in [guide], if there is one. */
    fun choose(a: Appearance, guide: GuideState?) {
        // Set before storing so the repaint does not wait on guide; a null guide changes only this
        // session.
        appearance = a
        if (guide != null) guide.appearance = a.name
    }
}
