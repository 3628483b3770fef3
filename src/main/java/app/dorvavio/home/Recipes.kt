package app.dorvavio.home

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * A job this computer runs when its word is sent: a shell script in the data folder's `recipes`
 * folder, whose `# title:`, `# asks:` and `# group:` comment lines say what it is.
 */
data class Recipe(val name: String, val title: String, val asks: List<String>, val group: String, val file: File)

object Recipes {
    /** One of the everyday recipes the Recipes panel adds in one click. */
    data class Template(val name: String, val title: String, val description: String, val script: String)

    /** What a run gave: its problem, else its page ([html]) or its [text]. */
    data class Run(val text: String? = null, val html: String? = null, val problem: String? = null)

    private const val EVERYDAY = "Home & everyday"

    private fun folder(config: HomeConfig) = File(config.dir, "recipes")

    /** The recipes on this computer, by name. */
    fun all(config: HomeConfig): List<Recipe> =
        (folder(config).listFiles { f -> f.isFile && f.name.endsWith(".sh") } ?: emptyArray())
            .sortedBy { it.name }.map { f ->
                val head = f.readLines().takeWhile { it.startsWith("#") }
                fun field(key: String) = head.firstNotNullOfOrNull {
                    it.removePrefix("#").trim().takeIf { l -> l.startsWith("$key:") }?.substringAfter(':')?.trim()
                }
                val name = f.name.removeSuffix(".sh")
                Recipe(
                    name,
                    field("title") ?: name,
                    field("asks")?.split(Regex("\\s+"))?.filter { it.isNotEmpty() } ?: listOf("/$name"),
                    field("group") ?: "Open-ended",
                    f,
                )
            }

    /** Runs [r] here with `sh`, for at most a minute. Output starting with `<` and holding `<html` is a page. */
    fun run(r: Recipe): Run {
        val p = runCatching {
            ProcessBuilder("sh", r.file.path).directory(r.file.parentFile).start()
        }.getOrElse { return Run(problem = "/${r.name} couldn't start: ${it.message}") }
        p.outputStream.close()
        val out = CompletableFuture.supplyAsync { p.inputStream.bufferedReader().readText() }
        val err = CompletableFuture.supplyAsync { p.errorStream.bufferedReader().readText() }
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            return Run(problem = "/${r.name} took longer than a minute and was stopped.")
        }
        val text = out.get().trim()
        if (p.exitValue() != 0) {
            val why = err.get().lines().lastOrNull { it.isNotBlank() }?.trim() ?: "exit code ${p.exitValue()}"
            return Run(problem = "/${r.name} failed: $why")
        }
        return if (text.startsWith("<") && text.contains("<html", ignoreCase = true)) Run(html = text)
        else Run(text = text.ifEmpty { "(no output)" })
    }

    /** Adds every template not already here; a recipe already present is left as it is. */
    fun addTemplates(config: HomeConfig) {
        val dir = folder(config).apply { mkdirs() }
        for (t in TEMPLATES) {
            val f = File(dir, t.name + ".sh")
            if (f.exists()) continue
            f.writeText("#!/bin/sh\n# title: ${t.title}\n# asks: /${t.name}\n# group: $EVERYDAY\n" + t.script)
        }
    }

    val TEMPLATES = listOf(
        Template(
            "machine", "This computer",
            "/machine says this computer's name, system, processor, memory and free disk.",
            $$"""
            echo "Name: $(hostname)"
            if [ "$(uname -s)" = Darwin ]; then
              echo "System: macOS $(sw_vers -productVersion) ($(uname -m))"
              echo "Processor: $(sysctl -n machdep.cpu.brand_string), $(sysctl -n hw.ncpu) cores"
              echo "Memory: $(( $(sysctl -n hw.memsize) / 1073741824 )) GB"
            else
              os=$( . /etc/os-release 2>/dev/null && echo "$PRETTY_NAME")
              cpu=$(lscpu 2>/dev/null | sed -n 's/^Model name: *//p' | head -n 1)
              echo "System: ${os:-$(uname -sr)} ($(uname -m))"
              echo "Processor: ${cpu:-$(uname -m)}, $(getconf _NPROCESSORS_ONLN) cores"
              echo "Memory: $(awk '/^MemTotal/ { printf "%.0f GB", $2 / 1048576 }' /proc/meminfo)"
            fi
            df -h / | awk 'NR == 2 { print "Disk: " $4 " free of " $2 }'
            """.trimIndent() + "\n",
        ),
        Template(
            "uptime", "How long it has been on",
            "/uptime says how long this computer has been on, who is signed in and how busy it is.",
            "uptime\n",
        ),
        Template(
            "busy", "Busiest programs, as a page",
            "/busy opens a page of the programs using the most processor and memory right now.",
            $$"""
            echo "<!DOCTYPE html><html><head><meta charset=utf-8><title>Busiest on $(hostname)</title></head><body>"
            echo "<h1>Busiest programs on $(hostname)</h1><table><tr><th>CPU %</th><th>Memory %</th><th>Program</th></tr>"
            ps -Ao pcpu=,pmem=,comm= | sort -rn | head -n 15 | awk '{ c = $1; m = $2; $1 = ""; $2 = ""; sub(/^ +/, "")
              gsub(/&/, "\\&amp;"); gsub(/</, "\\&lt;"); printf "<tr><td>%s</td><td>%s</td><td>%s</td></tr>\n", c, m, $0 }'
            echo "</table></body></html>"
            """.trimIndent() + "\n",
        ),
    )
}
