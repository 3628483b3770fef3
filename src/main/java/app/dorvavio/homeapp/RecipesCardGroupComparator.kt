package app.dorvavio.homeapp

import kotlin.comparisons.compareValues

/** Group order: Home & everyday first, the rest after. */
class RecipesCardGroupComparator : Comparator<String> {
    /**
     * Only that one name ranks first; all other groups tie at 1, so a stable sort keeps their
     * order.
     */
    override fun compare(a: String, b: String) =
        compareValues(if (a == "Home & everyday") 0 else 1, if (b == "Home & everyday") 0 else 1)
}
