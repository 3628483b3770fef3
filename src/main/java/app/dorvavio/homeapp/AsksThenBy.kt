/*
 * Falls back to natural string order only when the wrapped comparator reports a tie.
 */
package app.dorvavio.homeapp

import kotlin.comparisons.compareValues

class AsksThenBy(private val previous: Comparator<String>) : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        previous.compare(a, b).let { if (it != 0) it else compareValues(a, b) }
}
