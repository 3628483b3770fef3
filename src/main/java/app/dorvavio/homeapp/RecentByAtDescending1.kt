/*
 * Sorts items by descending at, so larger timestamps come first.
 */
package app.dorvavio.homeapp

import kotlin.comparisons.compareValues

class RecentByAtDescending1 : Comparator<ActionItem> {
    override fun compare(a: ActionItem, b: ActionItem): Int = compareValues(b.at, a.at)
}
