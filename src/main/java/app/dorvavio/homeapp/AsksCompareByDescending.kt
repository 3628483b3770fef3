package app.dorvavio.homeapp

import kotlin.comparisons.compareValues

/** Orders asks by how often they were used, most used first; unknown asks count as zero. */
class AsksCompareByDescending(private val uses: Map<String, Int>) : Comparator<String> {
    /**
     * Arguments are swapped so higher counts sort first; an ask with no entry ties with one used
     * zero times.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(uses[b] ?: 0, uses[a] ?: 0)
}
