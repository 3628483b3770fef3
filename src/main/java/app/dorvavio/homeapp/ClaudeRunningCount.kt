package app.dorvavio.homeapp

import app.dorvavio.home.ClaudeSessions

/** How many Claude sessions are running right now. */
internal suspend fun claudeRunningCount(): Int = ClaudeSessions().list().count { it.running }
