package app.dorvavio.homeapp

import app.dorvavio.home.Command
import app.dorvavio.home.CommandLog

/** Groups commands by their first word, with a bare "/update" counted with "/update check". */
class AsksGroupingSource(private val source: Iterable<Command>) : Grouping<Command, String> {
    override fun sourceIterator(): Iterator<Command> = source.iterator()
    override fun keyOf(element: Command): String {
        val s = CommandLog.subject(element.text)
        // A bare "/update" and "/update check" share one key; every other subject is cut at its
        // first space, so "/run a b" groups under "/run".
        return if (s == "/update" || s == "/update check") "/update check" else s.substringBefore(' ')
    }
}
