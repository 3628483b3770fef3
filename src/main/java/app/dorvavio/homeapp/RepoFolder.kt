package app.dorvavio.homeapp

import androidx.compose.runtime.internal.StabilityInferred

/** A folder path with its list of names. */
@StabilityInferred(parameters = 0)
data class RepoFolder(
    val path: String,
    val names: List<String>,
)
