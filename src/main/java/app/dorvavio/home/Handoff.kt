package app.dorvavio.home

import java.io.File
import java.util.Properties

/**
 * Development work Chief handed to this machine. Each run is a properties file in the data
 * folder's `handoffs` folder, named by its id: `at` (last touched, epoch ms), `brief`, `result`,
 * `failed`, `done`, `resume` (the command that reopens it), `github` (its branch's page), `struck`.
 */
object Handoff {
    /** Where the runs are kept; the start points it into its data folder. */
    var folder = File(
        System.getenv("DORVAVIO_HOME_DATA") ?: (System.getProperty("user.home") + "/.dorvavio-home"),
        "handoffs",
    )

    /** How long a run may sit untouched before it folds away. */
    private const val OLD = 3 * 24 * 60 * 60 * 1000L

    enum class Attention { NEEDS_YOU, RUNNING, TO_LOOK_AT, FOLDED }

    data class Past(
        val id: String,
        val at: Long,
        val brief: String,
        val result: String?,
        val failed: Boolean,
        val done: Boolean,
        val resume: String,
        val onGitHub: String?,
        val struck: Boolean = false,
    ) {
        /**
         * Struck runs and runs untouched for three days fold away; otherwise an unfinished run is
         * running, and a finished one needs you when it failed or stopped to ask (🛑), else is to look at.
         */
        fun attentionAt(now: Long): Attention = when {
            struck || now - at > OLD -> Attention.FOLDED
            !done -> Attention.RUNNING
            failed || result?.lines()?.lastOrNull { it.isNotBlank() }?.trim()?.startsWith("\uD83D\uDED1") == true ->
                Attention.NEEDS_YOU
            else -> Attention.TO_LOOK_AT
        }
    }

    /** The newest [limit] runs, newest first. */
    fun recent(limit: Int): List<Past> =
        (folder.listFiles { f -> f.name.endsWith(".properties") } ?: emptyArray())
            .mapNotNull { read(it) }.sortedByDescending { it.at }.take(limit)

    /** Marks a run not needed, so it folds away; its branch stays until merged or deleted. */
    fun strike(run: Past) {
        val f = File(folder, run.id + ".properties")
        val p = load(f) ?: return
        p.setProperty("struck", "true")
        f.writer().use { p.store(it, null) }
    }

    private fun load(f: File): Properties? =
        if (!f.isFile) null else runCatching { Properties().apply { f.reader().use { load(it) } } }.getOrNull()

    private fun read(f: File): Past? = load(f)?.let { p ->
        Past(
            id = f.name.removeSuffix(".properties"),
            at = p.getProperty("at")?.toLongOrNull() ?: f.lastModified(),
            brief = p.getProperty("brief").orEmpty(),
            result = p.getProperty("result"),
            failed = p.getProperty("failed") == "true",
            done = p.getProperty("done") == "true",
            resume = p.getProperty("resume").orEmpty(),
            onGitHub = p.getProperty("github"),
            struck = p.getProperty("struck") == "true",
        )
    }
}
