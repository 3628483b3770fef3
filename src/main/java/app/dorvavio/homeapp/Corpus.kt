package app.dorvavio.homeapp

import app.dorvavio.home.Recipes
import java.io.InputStreamReader

/**
 * The on-device help corpus: markdown docs bundled as resources, plus a live
 * description of this install.
 */
object Corpus {
    // Bundled resource name to the source path its sections are labelled with.
    val FILES = listOf(
        "onboarding.md" to "docs/onboarding.md",
        "dorvavio-home-tutorial.md" to "architecture/dorvavio-home-tutorial.md",
        "dorvavio-home-machines-and-recipes.md" to "architecture/dorvavio-home-machines-and-recipes.md",
        "dorvavio-home-inventory.md" to "architecture/dorvavio-home-inventory.md",
        "ROADMAP.md" to "docs/ROADMAP.md",
    )

    /** Source label for sections that describe this live install, not a doc. */
    const val LIVE = "this computer"

    /** Split markdown into retrievable sections, one per `#`…`###` heading. */
    fun parse(source: String, markdown: String): List<DocSection> {
        val out = mutableListOf<DocSection>()
        var heading = ""
        val body = StringBuilder()
        fun flush() {
            val t = body.toString().trim()
            // Whitespace-only bodies are dropped, so a heading with no text yields no section.
            if (t.isNotEmpty()) out += DocSection(source, heading, t)
            body.clear()
        }
        // Text before the first heading is kept under an empty heading.
        markdown.lines().forEach { line ->
            val m = Regex("""^(#{1,3})\s+(.*)$""").find(line)
            if (m != null) {
                flush()
                heading = m.groupValues[2].trim()
            } else {
                body.appendLine(line)
            }
        }
        flush()
        return out
    }

    /** The bundled docs, already split into sections. */
    fun bundled(): List<DocSection> =
        FILES.flatMap { (res, source) ->
            runCatching {
                // A missing resource gives null and a read failure is caught, so either just drops
                // that file's sections.
                Corpus::class.java.getResourceAsStream("/ask/$res")
                    ?.use { parse(source, InputStreamReader(it, Charsets.UTF_8).readText()) }
            }.getOrNull().orEmpty()
        }

    /**
     * A plain-language picture of this install, built from [Found].
     */
    fun live(f: Found): List<DocSection> {
        val out = mutableListOf<DocSection>()
        // When this computer is the home, the staff section is titled as helpers; otherwise as
        // your home.
        val you = if (f.home) Panel.HELPERS else Panel.YOUR_HOME

        out += DocSection(
            LIVE,
            "${you.title} (staff machines)",
            if (f.machines.isEmpty()) {
                "No other staff machines yet; this computer is the only one."
            } else {
                "Your staff machines now: " + f.machines.joinToString("; ") {
                    val skills = if (it.skills.isEmpty()) "" else " (good for ${it.skills})"
                    "${it.name} ${it.dot} ${it.state}$skills"
                } + "." + if (f.thisMachine.isBlank()) "" else " This computer is ${f.thisMachine}."
            },
        )

        out += DocSection(
            LIVE,
            "${Panel.RECIPES.title} (recipes here)",
            if (f.recipes.isEmpty()) {
                "No recipes on this computer yet. Add the everyday set in the Recipes panel."
            } else {
                "Recipes on this computer: " + f.recipes.joinToString("; ") {
                    "${it.ask}: ${it.title}"
                } + ". Run one with its button, or send the word in Chief of Staff."
            },
        )

        // Each folder reads as count and path, e.g. "3 in ~/code, 1 in ~/work".
        val folders = f.repoFolders.joinToString(", ") { "${it.names.size} in ${it.path}" }
        val running = f.sessions.count { it.running }
        // Every session not running is counted as ended today, e.g. 5 sessions with 2 running
        // gives 3.
        val today = f.sessions.size - running
        out += DocSection(
            LIVE,
            "Repos and Claude Code sessions",
            "${f.repoCount} git repos found" + (if (folders.isEmpty()) "" else " ($folders)") +
                ". Claude Code sessions: $running running, $today ended today" +
                (if (f.home) "." else "; handoffs here are " +
                    (if (f.handoffOn) "on, in ${f.handoffRepos} projects" else "off") + "."),
        )

        // The built-in recipe templates, listed whether or not any recipe was added.
        Recipes.TEMPLATES.forEach { t ->
            out += DocSection("Recipes › Add a recipe", t.title, t.description)
        }
        // Three live sections always come first, then one per template.
        return out
    }
}
