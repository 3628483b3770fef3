package app.dorvavio.home

import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a machine tells Chief about itself: its [facts], the skill tags it offers ([capabilities],
 * those switched off left out), its recipes, its build and the names of its git checkouts.
 */
data class InventoryEntry(
    val name: String,
    val facts: Facts,
    val capabilities: Set<String>,
    val recipes: List<Recipe> = emptyList(),
    /** The Dorvavio Home commit it runs, or null when it didn't say. */
    val build: String? = null,
    val repos: List<String> = emptyList(),
) {
    /** A recipe as Chief sends it: the word that runs it, such as "/machine", and its title. */
    data class Recipe(val command: String, val title: String)

    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("facts", facts.toJson()).put("capabilities", JSONArray(capabilities.sorted()))
        .put("recipes", JSONArray(recipes.map { JSONObject().put("command", it.command).put("title", it.title) }))
        .put("build", build).put("repos", JSONArray(repos))

    companion object {
        fun fromJson(o: JSONObject): InventoryEntry {
            fun list(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.get(it) } }.orEmpty()
            return InventoryEntry(
                o.getString("name"),
                Facts.fromJson(o.getJSONObject("facts")),
                list("capabilities").map { it.toString() }.toSet(),
                list("recipes").map { it as JSONObject }.map { Recipe(it.getString("command"), it.optString("title")) },
                o.optString("build", null),
                list("repos").map { it.toString() },
            )
        }
    }
}

/** The skill tags a computer offers Chief, the switches that withhold them, and the directory Chief shows of it. */
object Inventory {
    data class Group(val title: String, val lines: List<Line>)

    /** A directory line; [tag] is the skill tag it needs, so a machine without the tag shows it off. */
    data class Line(val name: String, val value: String, val tag: String? = null)

    /** This computer's own entry: what it tells Chief about itself, now. */
    fun local(config: HomeConfig): InventoryEntry {
        val facts = Discovery.facts()
        val host = Backup.host(config)
        return InventoryEntry(
            runCatching { InetAddress.getLocalHost().hostName.removeSuffix(".local") }.getOrDefault("this computer"),
            facts.copy(memory = host.memory, disks = host.disks, backup = host.backup),
            tags(facts, config.staffSkillsRaw),
            Recipes.all(config).map { InventoryEntry.Recipe(it.asks.firstOrNull() ?: "/${it.name}", it.title) },
            Build.commit.ifEmpty { null },
            Discovery.repos(config).map { it.name },
        )
    }

    /** The tags this computer offers, those switched off in [staffSkillsRaw] left out. */
    fun tags(facts: Facts, staffSkillsRaw: String): Set<String> = buildSet {
        add("general")
        if (facts.xcode != null) add("ios")
        if (facts.androidSdk != null) add("android")
        if (facts.docker != null) add("docker")
        if (facts.gpus.any { it.vendor == "nvidia" }) add("gpu")
    } - switchedOff(staffSkillsRaw)

    /**
     * Sets a switch of "What Chief may use": `tag:<tag>`, `handoff` or `claude`. A tag switched
     * off stays off even while [facts] lack its tool, so a reinstalled tool comes back withheld.
     */
    fun setShared(config: HomeConfig, facts: Facts, key: String, on: Boolean) {
        when {
            key == "handoff" -> config.handoff = on
            key == "claude" -> config.shareClaude = on
            key.startsWith("tag:") -> {
                val tag = key.removePrefix("tag:")
                val off = switchedOff(config.staffSkillsRaw).let { if (on) it - tag else it + tag }
                config.staffSkillsRaw = off.sorted().joinToString(",") { "-$it" }
            }
        }
    }

    private fun switchedOff(raw: String): Set<String> =
        raw.split(',').map(String::trim).filter { it.startsWith("-") }.map { it.drop(1) }.toSet()

    /** One machine's directory, as Chief heard it. */
    fun directory(e: InventoryEntry, repos: Int): List<Group> {
        val f = e.facts
        return listOf(
            Group("Machine", listOfNotNull(
                f.cpu?.let { Line("Chip", listOfNotNull(it, f.cores?.let { c -> "$c cores" }).joinToString(" · ")) },
                f.ramGb?.let { Line("Memory", "$it GB") },
                listOfNotNull(f.os, f.arch).joinToString(" · ").takeIf { it.isNotEmpty() }?.let { Line("System", it) },
                e.build?.let { Line("Build", it.take(7)) },
            )),
            Group("Build tools", listOfNotNull(
                f.xcode?.let { Line("Xcode", it, "ios") },
                f.androidSdk?.let { Line("Android SDK", it, "android") },
                f.docker?.let { Line("Docker", it, "docker") },
            )),
            Group("GPU", f.gpus.map { Line(it.model, it.vendor, "gpu".takeIf { _ -> it.vendor == "nvidia" }) }),
            Group("Languages", listOfNotNull(
                f.python?.let { Line("Python", it) }, f.node?.let { Line("Node", it) },
                f.cargo?.let { Line("Rust", it) }, f.uv?.let { Line("uv", it) },
            )),
            Group("Repos", if (repos > 0) listOf(Line("Checked out", repos(repos))) else emptyList()),
            Group("Recipes", e.recipes.map { Line(it.command, it.title) }),
        ).filter { it.lines.isNotEmpty() }
    }

    /** What the machines can do, one group a skill, each line a machine that offers it. */
    fun byCapability(entries: List<InventoryEntry>, repos: Map<String, Int>): List<Group> {
        fun can(title: String, tag: String, what: (Facts) -> String?) = Group(title,
            entries.filter { tag in it.capabilities }.mapNotNull { e -> what(e.facts)?.let { Line(e.name, it, tag) } })
        return listOf(
            can("iOS and tvOS builds", "ios") { it.xcode?.let { v -> "Xcode $v" } },
            can("Android builds", "android") { it.androidSdk?.let { "Android SDK" } },
            can("Container builds", "docker") { it.docker?.let { v -> "Docker $v" } },
            can("GPU work", "gpu") { it.gpus.firstOrNull { g -> g.vendor == "nvidia" }?.model },
            Group("Repos", entries.mapNotNull { e -> repos[e.name]?.takeIf { it > 0 }?.let { Line(e.name, repos(it)) } }),
            Group("Recipes", entries.flatMap { e -> e.recipes.map { it.command to e.name } }
                .groupBy({ it.first }, { it.second }).map { (word, names) -> Line(word, names.joinToString(", ")) }),
        ).filter { it.lines.isNotEmpty() }
    }

    private fun repos(n: Int) = if (n == 1) "1 repo" else "$n repos"
}
