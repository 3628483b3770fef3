// A stand-in for Chief's server side: the restart the connector card asks for ("Restart now").
package app.dorvavio.home

/** Chief as the desk reaches it: the Home's node, once it has started. */
object Chief {
    @Volatile internal var node: HomeNode? = null

    /** Restarts the connector's listener so it follows the connector setting. */
    fun kick() {
        node?.followConnector()
    }
}
