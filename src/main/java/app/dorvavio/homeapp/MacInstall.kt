package app.dorvavio.homeapp

import java.io.File

/**
 * Installs a downloaded update of the macOS app: checks the release and puts it
 * in place of the running bundle. Refuses a copy that isn't signed by the
 * expected team, notarized, and of the expected version.
 */
object MacInstall {

    /** The signing team and the bundle identifier a genuine copy carries. */
    const val TEAM = "YOUR_TEAM_ID"
    const val BUNDLE_ID = "app.dorvavio.home"

    /**
     * The .app this copy is running from, or null when jpackage.app-path doesn't
     * point into one.
     */
    fun runningBundle(): File? {
        val path = System.getProperty("jpackage.app-path") ?: return null
        // Everything before the first ".app/" is kept, so a nested app path still names the
        // outermost bundle; with no ".app/" the empty default leads to null.
        val bundle = path.substringBefore(".app/", missingDelimiterValue = "")
        // Canonical form, so it compares equal to the canonical files otherCopies checks against.
        return bundle.takeIf { it.isNotEmpty() }?.let { File("$it.app").canonicalFile }
    }

    /**
     * Why [bundle] can't be replaced by this account, or null when it can.
     */
    fun canReplace(bundle: File): String? {
        // A bundle at the filesystem root has no parent and can never be swapped.
        val parent = bundle.parentFile ?: return "it has no folder"
        return when {
            // A translocated copy: macOS runs it from a temporary place.
            "/AppTranslocation/" in bundle.path ->
                "macOS is running it from a temporary place. Move Dorvavio Home to " +
                    "Applications, open it from there, and check again"
            // Opened straight from the disk image.
            bundle.path.startsWith("/Volumes/") ->
                "it's running from the disk image. Drag Dorvavio Home to Applications, " +
                    "open it from there, and check again"
            // Both must be writable: the script moves the bundle itself out of the parent and puts
            // the new one in its place.
            parent.canWrite() && bundle.canWrite() -> null
            else ->
                "this Mac account can't change ${parent.path}. Install the update " +
                    "from the download page with an administrator account"
        }
    }

    /**
     * Unzips the download, checks it, and returns the .app in place for the swap.
     */
    fun stage(zip: File, version: String, bundle: File): File {
        // The staging folder sits beside the bundle, so the later mv stays on one volume;
        // leftovers of an earlier attempt are wiped first.
        val dir = File(bundle.parentFile, ".Dorvavio Home update").apply {
            deleteRecursively()
            mkdirs()
        }
        // ditto unpacks the zip archive into the staging folder.
        val (code, out) = sh("/usr/bin/ditto", "-x", "-k", zip.path, dir.path)
        if (code != 0) error("couldn't unzip it: $out")
        // Exactly one .app must come out of the zip; none or several are both refused.
        val staged = dir.listFiles()?.filter { it.name.endsWith(".app") }?.singleOrNull()
            ?: run {
                dir.deleteRecursively()
                error("the download holds no app")
            }
        // A rejected copy is removed with its folder, so nothing unchecked is left beside the
        // bundle.
        verify(staged, version)?.let {
            dir.deleteRecursively()
            error(it)
        }
        return staged
    }

    /**
     * Why [app] isn't an acceptable update, or null when it is: it must be signed
     * by the expected team, carry the expected identifier, be notarized, and be
     * the version the page claims.
     */
    fun verify(app: File, version: String): String? {
        val (code, out) = sh("/usr/bin/codesign", "--verify", "--deep", "--strict", app.path)
        // Only the first line of codesign's output goes into the message.
        if (code != 0) return "its signature is broken (${out.lines().firstOrNull().orEmpty()})"
        val info = sh("/usr/bin/codesign", "-dv", "--verbose=2", app.path).second
        // Lines are matched whole after trimming, so a team or identifier that merely starts with
        // the expected one doesn't pass.
        if (info.lines().none { it.trim() == "TeamIdentifier=$TEAM" }) return "it isn't signed by Pinecrest"
        if (info.lines().none { it.trim() == "Identifier=$BUNDLE_ID" }) return "it isn't Dorvavio Home"
        if (sh("/usr/sbin/spctl", "--assess", "--type", "exec", app.path).first != 0)
            return "macOS doesn't accept it as notarized"
        val inStamp = sh(
            "/usr/libexec/PlistBuddy", "-c", "Print :CFBundleShortVersionString",
            File(app, "Contents/Info.plist").path,
        ).second.trim()
        // The comparison is exact text, so "1.2" and "1.2.0" count as different versions.
        if (inStamp != version) return "it says it's version $inStamp, not $version"
        return null
    }

    /**
     * Hands the rest of the work to a script that outlives this process and
     * waits for it to exit before touching the bundle. [staged], where the new
     * app already sits, becomes [bundle]. The one before is kept under
     * Library/Caches and is overwritten each time. The script's output is
     * appended to a log under Library/Logs.
     */
    fun swapAfterExit(staged: File, bundle: File) {
        val home = System.getProperty("user.home")
        val previous = File("$home/Library/Caches/$BUNDLE_ID/previous/${bundle.name}")
        val log = File("$home/Library/Logs/Dorvavio Home update.log")
        // The script lives in a temp file, since it has to keep running after this process is
        // gone.
        val script = File.createTempFile("dorvavio-home-update", ".sh").apply {
            writeText(SWAP)
            setExecutable(true)
        }
        ProcessBuilder(
            "/bin/bash", script.path,
            // The script waits for this process to exit before swapping.
            ProcessHandle.current().pid().toString(), staged.path, bundle.path, previous.path,
        )
            .redirectErrorStream(true)
            .also { log.parentFile.mkdirs() }
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
    }

    /**
     * Every copy of the app Spotlight knows that isn't the one running, leaving
     * out the staging folder, caches, the trash and mounted volumes.
     */
    fun otherCopies(running: File): List<File> {
        val out = sh(
            "/usr/bin/mdfind",
            "kMDItemCFBundleIdentifier == '$BUNDLE_ID'",
        ).second
        // mdfind prints one path per line; blank lines and anything not ending in .app are
        // dropped.
        return out.lines().map(String::trim).filter { it.endsWith(".app") }.map(::File)
            .filter {
                // Compared canonically, so a symlinked path to the running bundle isn't listed as
                // another copy.
                it.canonicalFile != running && ".Dorvavio Home update" !in it.path &&
                    "/Library/Caches/" !in it.path && "/.Trash/" !in it.path &&
                    !it.path.startsWith("/Volumes/")
            }
    }

    /**
     * A command that can't be started yields code -1 and its exception message, so callers treat
     * it as a failed check rather than catching.
     */
    private fun sh(vararg command: String): Pair<Int, String> = runCatching {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so a full pipe can't stall the child.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor() to out
    }.getOrElse { -1 to (it.message ?: "") }

    /**
     * Waits for the process given as $1 (up to a minute, then stops it), swaps
     * the bundle and starts the new one. If the new one isn't running twenty
     * seconds later, it is removed and the old one goes back. `reopen` keeps any
     * DORVAVIO_HOME_DATA the old app was launched with, since `open` doesn't pass
     * the environment on.
     */
    private val SWAP = """
        #!/bin/bash
        # Dorvavio Home self-update (home-app Updates.kt): pid staged app previous
        pid="${'$'}1"; new="${'$'}2"; app="${'$'}3"; prev="${'$'}4"
        echo "${'$'}(date) updating ${'$'}app"
        # The same data folder as before (a second Home on one Mac); `open` doesn't pass the environment on.
        reopen() { if [ -n "${'$'}{DORVAVIO_HOME_DATA:-}" ]; then open -n --env DORVAVIO_HOME_DATA="${'$'}DORVAVIO_HOME_DATA" "${'$'}1"; else open -n "${'$'}1"; fi; }
        for _ in ${'$'}(seq 120); do kill -0 "${'$'}pid" 2>/dev/null || break; sleep 0.5; done
        kill -0 "${'$'}pid" 2>/dev/null && { kill "${'$'}pid"; sleep 2; }
        mkdir -p "${'$'}(dirname "${'$'}prev")"; rm -rf "${'$'}prev"
        if ! mv "${'$'}app" "${'$'}prev"; then echo "couldn't move the old app aside"; reopen "${'$'}app"; exit 1; fi
        if ! mv "${'$'}new" "${'$'}app"; then echo "couldn't put the new app in place; the old one goes back"; mv "${'$'}prev" "${'$'}app"; reopen "${'$'}app"; exit 1; fi
        rmdir "${'$'}(dirname "${'$'}new")" 2>/dev/null
        reopen "${'$'}app"
        sleep 20
        if pgrep -f "${'$'}app/Contents/MacOS/" >/dev/null; then echo "running the new version"; exit 0; fi
        echo "the new version didn't stay up; the old one goes back"
        rm -rf "${'$'}app"; mv "${'$'}prev" "${'$'}app"; reopen "${'$'}app"
    """.trimIndent() + "\n"
}
