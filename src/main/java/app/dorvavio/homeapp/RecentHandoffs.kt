package app.dorvavio.homeapp

import app.dorvavio.home.Handoff

/**
 * Reads the twelve most recent handoffs.
 */
fun recentHandoffs(): List<Handoff.Past> = Handoff.recent(limit = 12)
