/*
 * Holds one timestamped item's display fields; full defaults to line, and again and handoff
 * default to null.
 */
package app.dorvavio.homeapp

import app.dorvavio.home.Handoff

data class ActionItem(
    val at: Long,
    val tone: Tone,
    val icon: String,
    val title: String,
    val source: String,
    val line: String,
    val full: String = line,
    val again: String? = null,
    val handoff: Handoff.Past? = null,
    val pending: Boolean = false,
)
