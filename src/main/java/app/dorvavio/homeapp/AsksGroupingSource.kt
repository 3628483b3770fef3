package app.dorvavio.homeapp

import app.dorvavio.home.Command
import app.dorvavio.home.CommandLog

/** Groups commands by their first word, with a bare "/update" counted as "/update check". */
class AsksGroupingSource(source: Iterable<Command>) : Grouping<Command, String> {
    private val source = source
    override fun sourceIterator(): Iterator<Command> = source.iterator()
    override fun keyOf(element: Command): String {
        val s = CommandLog.subject(element.text)
        // A bare "/update" would otherwise stay as its own key; every other subject is cut at its
        // first space, so "/run a b" groups under "/run".
        return if (s == "/update") "/update check" else s.substringBefore(' ')
    }
}
