package app.dorvavio.homeapp

import app.dorvavio.home.Recipe
import kotlin.comparisons.compareValues

/** Recipes with Home & everyday group first, the rest after. */
class RecipesCardSortedGroupComparatorAlt(
    private val groupOf: (Recipe) -> String,
) : Comparator<Recipe> {
    /**
     * groupOf is called twice per comparison, so it should be cheap and give the same answer each
     * time.
     */
    override fun compare(a: Recipe, b: Recipe) =
        compareValues(
            if (groupOf(a) == "Home & everyday") 0 else 1,
            if (groupOf(b) == "Home & everyday") 0 else 1,
        )
}
