/*
 * Reversed argument order makes later at values sort before earlier ones.
 */
package app.dorvavio.homeapp

import kotlin.comparisons.compareValues

class RecentByAtDescending2 : Comparator<ActionItem> {
    override fun compare(a: ActionItem, b: ActionItem): Int = compareValues(b.at, a.at)
}
