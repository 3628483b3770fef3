package app.dorvavio.home

import java.io.File
import java.util.Properties

/**
 * The settings Dorvavio Home reads and writes, kept in `config.properties` in the data folder.
 * Every setter writes the file, so a restart keeps what was set.
 */
class HomeConfig(val dir: File) {
    private val file = File(dir, "config.properties")
    private val props = Properties().also {
        if (file.isFile) runCatching { file.inputStream().use { s -> it.load(s) } }
    }

    /** Whether this computer is the Home (it runs Chief) rather than a staff machine. */
    var home: Boolean
        get() = get("home") != "false"
        set(v) = put("home", v.toString())

    /** The model Chief thinks with, as Ollama names it. */
    var model: String
        get() = get("model") ?: "gpt-oss:20b"
        set(v) = put("model", v)

    /** The base address of Ollama's HTTP API. */
    var ollama: String
        get() = get("ollama") ?: "http://localhost:11434"
        set(v) = put("ollama", v)

    /** The licence seller's address. */
    var licenceServer: String
        get() = get("licenceServer") ?: "https://licence.dorvavio.app"
        set(v) = put("licenceServer", v)

    var recoverySaved: Boolean
        get() = get("recoverySaved") == "true"
        set(v) = put("recoverySaved", v.toString())

    /** Whether the connector for Claude is published through Tailscale Funnel. */
    var connector: Boolean
        get() = get("connector") == "true"
        set(v) = put("connector", v.toString())

    var connectorUrl: String?
        get() = get("connectorUrl")
        set(v) = put("connectorUrl", v)

    var connectorPort: Int
        get() = get("connectorPort")?.toIntOrNull() ?: 7470
        set(v) = put("connectorPort", v.toString())

    /** The port a staff machine's helper server listens on, on 127.0.0.1; 0 takes any free one. */
    var helperPort: Int
        get() = get("helperPort")?.toIntOrNull() ?: 7471
        set(v) = put("helperPort", v.toString())

    /** A folder of projects to look in besides the usual ones, or null. */
    var projectsFolder: File?
        get() = get("projectsFolder")?.let(::File)
        set(v) = put("projectsFolder", v?.path)

    /** The projects a handoff may work in. */
    var handoffProjects: List<String>
        get() = get("handoffProjects").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        set(v) = put("handoffProjects", v.joinToString(","))

    /** Whether Chief may hand development work to this machine. */
    var handoff: Boolean
        get() = get("handoff") == "true"
        set(v) = put("handoff", v.toString())

    /** Whether Chief may see this machine's Claude Code sessions, read-only. */
    var shareClaude: Boolean
        get() = get("shareClaude") != "false"
        set(v) = put("shareClaude", v.toString())

    /** The skill tags switched off on this machine, comma separated, each as `-tag`. */
    var staffSkillsRaw: String
        get() = get("staffSkills").orEmpty()
        set(v) = put("staffSkills", v)

    private fun get(key: String): String? = synchronized(props) { props.getProperty(key) }

    private fun put(key: String, value: String?) = synchronized(props) {
        if (value == null) props.remove(key) else props.setProperty(key, value)
        runCatching {
            dir.mkdirs()
            file.outputStream().use { props.store(it, "Dorvavio Home settings") }
        }
        Unit
    }
}
