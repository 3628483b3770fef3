package app.dorvavio.homeapp

/**
 * The ensemble as the pages show it: the Chief first, then its members.
 */
data class EnsembleView(
    val chief: String,
    val chiefMachine: String,
    val chiefBuild: String,
    val chiefTime: String,
    val model: String,
    val members: List<Member>,
) {
    /** Every member with a BAD or WARN tone, named with its reason, in member order. */
    val issues: List<Issue> get() = members.mapNotNull { m ->
        when (m.tone) {
            // BAD members without an update fall back to a fixed reason, so the text is never
            // empty.
            Tone.BAD ->
                Issue(Tone.BAD, m.name, "${m.name} · ${m.status}",
                    m.update.ifEmpty { "No reason was given." })
            // A WARN member with no update text gets a default naming both builds, e.g. "It runs
            // build unknown; Chief runs 1.4." when the member's build is empty.
            Tone.WARN ->
                Issue(Tone.WARN, m.name, "${m.name} · ${m.status}",
                    m.update.ifEmpty { "It runs build ${m.build.ifEmpty { "unknown" }}; Chief runs $chiefBuild. Update all machines, under Machines, brings it level." })
            else -> null
        }
    }

    /**
     * Counts only BUSY members; BAD and WARN ones are not included.
     */
    val updating: Int get() = members.count { it.tone == Tone.BUSY }
}
