package app.dorvavio.homeapp

import app.dorvavio.home.HelperServer

/** Ask the helper itself what it has found rather than guess. */
internal suspend fun helperFound(helper: HelperServer): Found = foundOnHelper(helper)
