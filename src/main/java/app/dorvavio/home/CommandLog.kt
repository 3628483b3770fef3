package app.dorvavio.home

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** One /command Chief handled: what was asked, from where, when, what came back, and "good" or "bad". */
data class Command(val text: String, val source: String, val at: Long, val outcome: String, val state: String)

/** The ledger of handled commands: `commands.jsonl` in the data folder, one JSON object a line, oldest first. */
class CommandLog(dir: File) {
    private val file = File(dir, "commands.jsonl")

    /** Every logged command, oldest first; a damaged line is skipped rather than losing the ledger. */
    fun all(): List<Command> = if (!file.isFile) emptyList() else file.readLines().mapNotNull { line ->
        runCatching {
            JSONObject(line).run {
                Command(getString("text"), optString("source"), getLong("at"), optString("outcome"), optString("state"))
            }
        }.getOrNull()
    }

    /** Logs one handled command. Chief calls it once it has answered; [stateOf] judges an outcome. */
    @Synchronized
    fun append(c: Command) {
        file.parentFile?.mkdirs()
        val o = JSONObject().put("text", c.text).put("source", c.source).put("at", c.at)
            .put("outcome", c.outcome).put("state", c.state)
        file.appendText(o.toString() + "\n")
    }

    companion object {
        /** A subject's newest command, and how many of the same subject came before it. */
        data class Latest(val command: Command, val earlier: Int)

        private val failure = Regex(
            "❌|\\b(failed|fails|error|couldn't|could not|can't|cannot|not found|refused|timed out)\\b",
            RegexOption.IGNORE_CASE,
        )

        /** What a command is about, so "/Status " and "/status" are the same ask. */
        fun subject(text: String): String = text.trim().lowercase().replace(Regex("\\s+"), " ")

        /** Whether the window may send it: one /command line, with no placeholder left to fill in. */
        fun windowAskable(text: String): Boolean =
            text.matches(Regex("/[A-Za-z][\\w-]*( [^<>\\n…]+)?")) && text.length <= 60

        /** "bad" when a line of an answer reports a failure, else "good". */
        fun stateOf(line: String): String = if (failure.containsMatchIn(line)) "bad" else "good"

        /** Each subject's newest command, newest first, so a failure fixed later no longer counts. */
        fun latest(commands: List<Command>): List<Latest> =
            commands.groupBy { subject(it.text) }.values
                .map { same -> Latest(same.maxBy { it.at }, same.size - 1) }
                .sortedByDescending { it.command.at }

        /** The state as the activity list labels it. */
        fun state(c: Command): String = when (c.state) {
            "bad" -> "FAILED"
            "good" -> "OK"
            else -> "WAITING"
        }

        /** A failed command is the one thing here you can act on. */
        fun needsAttention(c: Command): Boolean = c.state == "bad"

        /** What happened: the command, where it came from and, unless it failed, its answer. */
        fun event(c: Command): String =
            listOf(c.text, c.source).filter { it.isNotBlank() }.joinToString(" · ") +
                if (c.state == "bad" || c.outcome.isBlank()) "" else ": " + oneLine(c.outcome)

        /** Why a command failed: its answer; null when it did not fail. */
        fun reason(c: Command): String? =
            if (c.state == "bad") oneLine(c.outcome).ifBlank { "no answer" } else null

        /** How many times the same ask came before this one; null when none did. */
        fun priorCount(c: Command, earlier: Map<Command, Int>): Int? = earlier[c]?.takeIf { it > 0 }

        /** The commands as plain text to copy, one a line. */
        fun text(commands: List<Command>): String = commands.joinToString("\n") { c ->
            val at = Instant.ofEpochMilli(c.at).atZone(ZoneId.systemDefault()).format(stamp)
            "$at  ${state(c)}  ${event(c)}" + (reason(c)?.let { "  (reason: $it)" } ?: "")
        }

        private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        private fun oneLine(s: String) = s.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")
    }
}
