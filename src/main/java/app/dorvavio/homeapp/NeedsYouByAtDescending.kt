/*
 * Orders items newest first by comparing b's timestamp against a's.
 */
package app.dorvavio.homeapp

import kotlin.comparisons.compareValues

class NeedsYouByAtDescending : Comparator<ActionItem> {
    override fun compare(a: ActionItem, b: ActionItem): Int = compareValues(b.at, a.at)
}
