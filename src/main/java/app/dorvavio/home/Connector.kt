package app.dorvavio.home

import java.io.File

/** The apps (Claude, ChatGPT…) signed in to the connector, one name a line in `connector-apps.txt` in the data folder. */
object Connector {
    private fun file(config: HomeConfig) = File(config.dir, "connector-apps.txt")

    fun connectedApps(config: HomeConfig): List<String> =
        file(config).takeIf { it.isFile }?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct().orEmpty()

    /** Signs every app out: the connector then asks each one to sign in again. */
    fun reset(config: HomeConfig) {
        file(config).delete()
    }
}
