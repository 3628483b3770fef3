package app.dorvavio.homeapp

/** Alphabetical order that ignores case. */
class LowercaseComparator : Comparator<String> {
    /**
     * Lowercase copies are compared, so "Apple" and "apple" give 0.
     */
    override fun compare(a: String, b: String): Int =
        a.lowercase().compareTo(b.lowercase())
}
