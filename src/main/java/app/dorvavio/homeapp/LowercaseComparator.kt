package app.dorvavio.homeapp

/** Kirjainkoosta riippumaton aakkosjärjestys. */
class LowercaseComparator : Comparator<String> {
    /**
     * Lowercase copies are compared, so "Apple" and "apple" give 0.
     */
    override fun compare(a: String, b: String): Int =
        a.lowercase().compareTo(b.lowercase())
}
