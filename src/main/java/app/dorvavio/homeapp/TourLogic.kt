package app.dorvavio.homeapp

/** The rules the tour steps on. */
object TourLogic {
    /** Label for the forward button: [finish] on the last step, otherwise Next or Skip for now. */
    fun nextLabel(index: Int, count: Int, ready: Boolean, finish: String): String = when {
        // Also catches an index past the end or a count of zero, so an out-of-range step still
        // gets the finish label.
        index >= count - 1 -> finish
        ready -> "Next"
        else -> "Skip for now"
    }

    /** Only once we know, and only when it actually does not fit. */
    fun memoryAdvice(gb: Int?, model: String): String? {
        // 16 GB and up needs no advice, and an unknown size (null) never triggers a warning.
        if (gb == null || gb >= 16) return null
        return "This computer has $gb GB of memory, and $model wants about 16. " +
            "It will work, slowly. If you have a bigger computer, " +
            "install Ollama there and put its address below instead."
    }
}
