package app.dorvavio.home

import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/** Today's Claude Code sessions on this computer, read from Claude Code's own files (`~/.claude/projects/<project>/<session>.jsonl`). */
class ClaudeSessions {
    private val root = File(System.getProperty("user.home"), ".claude/projects")

    /** [state] is "busy", "waiting" (its last word was Claude's, so it waits for you) or "ended". */
    data class Session(val name: String, val state: String, val running: Boolean)

    /** Sessions whose file changed today; one changed in the last five minutes is running. */
    fun list(): List<Session> {
        val now = System.currentTimeMillis()
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return (root.listFiles() ?: emptyArray()).flatMap { dir -> (dir.listFiles { f -> f.name.endsWith(".jsonl") } ?: emptyArray()).toList() }
            .filter { it.lastModified() >= midnight }
            .sortedByDescending { it.lastModified() }
            .map { f ->
                val last = lastEntry(f)
                val running = now - f.lastModified() < 5 * 60 * 1000L
                val name = last?.optString("cwd")?.takeIf { it.isNotEmpty() }?.let { File(it).name }
                    ?: f.parentFile.name.trimStart('-')
                val waiting = last?.optString("type") == "assistant" &&
                    last.optJSONObject("message")?.optString("stop_reason") == "end_turn"
                Session(name, if (!running) "ended" else if (waiting) "waiting" else "busy", running)
            }
    }

    /** The last whole JSON line of a session file, read from its tail only, since sessions grow large. */
    private fun lastEntry(f: File): JSONObject? = runCatching {
        RandomAccessFile(f, "r").use { raf ->
            val from = maxOf(0L, raf.length() - 65536)
            val bytes = ByteArray((raf.length() - from).toInt())
            raf.seek(from)
            raf.readFully(bytes)
            String(bytes, Charsets.UTF_8).lines().lastOrNull { it.trim().startsWith("{") && it.trim().endsWith("}") }
                ?.let { JSONObject(it) }
        }
    }.getOrNull()
}
