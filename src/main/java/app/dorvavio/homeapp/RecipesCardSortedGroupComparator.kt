/*
 * Orders recipes so those whose group is exactly Home & everyday come before all others.
 */
package app.dorvavio.homeapp

import app.dorvavio.home.Recipe
import kotlin.comparisons.compareValues

/** Same order applied to recipes, via their group. */
class RecipesCardSortedGroupComparator(
    private val groupOf: (Recipe) -> String,
) : Comparator<Recipe> {
    /**
     * Any two recipes in the same bucket compare as 0, so a stable sort keeps them in their input
     * order.
     */
    override fun compare(a: Recipe, b: Recipe) =
        compareValues(
            if (groupOf(a) == "Home & everyday") 0 else 1,
            if (groupOf(b) == "Home & everyday") 0 else 1,
        )
}
