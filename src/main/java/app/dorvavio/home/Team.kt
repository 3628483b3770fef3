package app.dorvavio.home

import org.json.JSONArray
import org.json.JSONObject

/** A staff machine Chief reaches: its name and the address of its helper server. */
data class HelperLink(val name: String, val url: String)

/** A machine of the team, as Chief tells a staff machine about it. */
data class TeamMember(
    val name: String,
    val host: String,
    /** "up", "away", or empty while not checked. */
    val state: String,
    /** The commit it runs; empty when unknown. */
    val build: String,
    /** Where its self-update stands ("failed", "waiting", "building", …); empty when none. */
    val updateState: String,
    /** What its update is doing, in words. */
    val update: String,
    /** Its skill tags, comma separated. */
    val skills: String,
    val entry: InventoryEntry?,
    /** How many repos it carries, as a number in text. */
    val repos: String,
)

/**
 * The team from Chief's handshake: its "team" key holds a JSON array with one object a machine,
 * keyed as [TeamMember]'s fields (`entry` being the machine's inventory entry as JSON).
 * A handshake without one, or a damaged one, gives no team.
 */
fun teamOf(from: Map<String, String>): List<TeamMember> {
    val team = runCatching { JSONArray(from["team"] ?: return emptyList()) }.getOrElse { return emptyList() }
    return (0 until team.length()).mapNotNull { team.optJSONObject(it) }.map { o ->
        TeamMember(
            o.optString("name"), o.optString("host"), o.optString("state"), o.optString("build"),
            o.optString("updateState"), o.optString("update"), o.optString("skills"),
            o.optJSONObject("entry")?.let { runCatching { InventoryEntry.fromJson(it) }.getOrNull() },
            o.optString("repos"),
        )
    }
}
