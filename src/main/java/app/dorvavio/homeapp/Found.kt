package app.dorvavio.homeapp

/**
 * The home state as found: the Chief, the machines, the repos, the sessions and the recipes.
 */
data class Found(
    val home: Boolean,
    val chief: String,
    val chiefMachine: String? = null,
    val connected: Boolean = false,
    val thisMachine: String = "",
    val machines: List<Machine> = emptyList(),
    val repoFolders: List<RepoFolder> = emptyList(),
    val handoffRepos: Int = 0,
    val handoffOn: Boolean = false,
    val shareClaude: Boolean = true,
    val sessions: List<FoundSession> = emptyList(),
    val recipes: List<FoundRecipe> = emptyList(),
    val model: String = "",
) {
    /** Total repo names across all repo folders. */
    val repoCount: Int get() = repoFolders.sumOf { it.names.size }
}
