package app.dorvavio.homeapp

/**
 * A direct step offered beneath an answer.
 */
sealed interface AskAction {
    val label: String

    /** Open a panel. */
    data class OpenPanel(val panel: Panel) : AskAction {
        /**
         * The label follows the panel's title, so renaming a panel changes this text.
         */
        override val label get() = "Open ${panel.title}"
    }

    /** The guide itself. */
    data object ShowWelcome : AskAction {
        override val label get() = "Open the guide"
    }

    /** The setup tour. */
    data object SetupTour : AskAction {
        override val label get() = "Open the setup tour"
    }

    /** A recipe to run, labelled by its ask. */
    data class RunRecipe(val name: String, val ask: String, val title: String) : AskAction {
        /**
         * The label shows the ask, not name or title, so two recipes with one ask read alike.
         */
        override val label get() = "Run ${ask}"
    }
}
