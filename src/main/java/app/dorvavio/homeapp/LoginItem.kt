package app.dorvavio.homeapp

import java.io.File

/** Opens the bundled app at login through a per-user LaunchAgent. Only available in a bundled
 *  macOS build. */
object LoginItem {
    /**
     * Keeps the path up to and including ".app", e.g. "/Applications/Home.app/Contents/MacOS/x"
     * gives "/Applications/Home.app". No ".app/" in the path, or no property, gives null.
     */
    private val bundle: String? = System.getProperty("jpackage.app-path")
        ?.substringBefore(".app/", "")
        ?.takeIf { it.isNotEmpty() }
        ?.let { "$it.app" }
    private val plist = File(System.getProperty("user.home"), "Library/LaunchAgents/app.dorvavio.home.plist")

    /**
     * Both a bundle path and a macOS host are needed; the setter relies on this for bundle!!.
     */
    val available: Boolean get() = bundle != null && System.getProperty("os.name").startsWith("Mac")

    var on: Boolean
        get() = plist.isFile
        set(v) {
            // Write or delete failures are swallowed, so on reads back the file's real presence
            // rather than the value set.
            runCatching {
                if (v) {
                    plist.parentFile.mkdirs()
                    plist.writeText(agent(bundle!!))
                } else {
                    plist.delete()
                }
            }
        }

    /** The LaunchAgent plist that runs `open` on the `.app` bundle at [app] at load, with the path
     *  XML-escaped. */
    internal fun agent(app: String): String {
        // Ampersand goes first, so the entities added for < and > are not escaped twice.
        val a = app.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        return """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
              <key>Label</key><string>app.dorvavio.home</string>
              <key>ProgramArguments</key><array><string>/usr/bin/open</string><string>$a</string></array>
              <key>RunAtLoad</key><true/>
            </dict></plist>
        """.trimIndent() + "\n"
    }
}
