package app.dorvavio.homeapp

import app.dorvavio.home.HelperServer

/** What [foundOnHelper] reports for the given helper. */
private suspend fun foundFromHelper(helper: HelperServer): Found = foundOnHelper(helper)
