package app.dorvavio.homeapp

import app.dorvavio.home.HomeNode

/** What [foundOnHome] reports for the given node. */
internal suspend fun foundFromHome(node: HomeNode): Found = foundOnHome(node)
