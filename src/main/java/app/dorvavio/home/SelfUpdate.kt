package app.dorvavio.home

import java.io.File
import java.net.URI
import java.util.Properties
import org.json.JSONObject

/**
 * Updates of a stamped build from its [feed]: a `file:` or `http(s):` URL of a small JSON
 * document, `{"version", "notes", "url"}`, where `url` (absolute, or relative to the feed) is
 * the release's zip. Downloads go to [dir].
 */
class SelfUpdate(val feed: String, val current: String, private val dir: File) {
    data class Release(val version: String, val notes: String, val url: String)

    sealed interface Check {
        data object UpToDate : Check
        data class Failed(val reason: String) : Check
        data class Available(val release: Release) : Check
    }

    /** What the feed offers, against [current]. */
    fun check(): Check {
        val json = try {
            JSONObject(open(feed).use { it.readBytes().decodeToString() })
        } catch (e: Exception) {
            return Check.Failed("couldn't read the update feed (${e.message ?: e.javaClass.simpleName})")
        }
        val version = json.optString("version")
        val url = json.optString("url")
        if (parts(version).isEmpty() || url.isBlank()) return Check.Failed("the update feed names no version to download")
        if (newer(version, current) <= 0) return Check.UpToDate
        return Check.Available(Release(version, json.optString("notes"), URI(feed).resolve(url).toString()))
    }

    /** Downloads [release] into [dir], telling [progress] the fraction done; the zip. */
    fun download(release: Release, progress: (Float) -> Unit): File {
        dir.mkdirs()
        val zip = File(dir, "Dorvavio Home ${release.version}.zip")
        val part = File(dir, zip.name + ".part")
        val c = URI(release.url).toURL().openConnection().apply { connectTimeout = 15_000; readTimeout = 60_000 }
        val total = c.contentLengthLong
        c.getInputStream().use { input ->
            part.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) progress(done.toFloat() / total)
                }
            }
        }
        progress(1f)
        // Only a whole download takes the zip's name.
        if (!part.renameTo(zip.also { it.delete() })) error("couldn't keep the download in ${dir.path}")
        return zip
    }

    private fun open(url: String) =
        URI(url).toURL().openConnection().apply { connectTimeout = 15_000; readTimeout = 30_000 }.getInputStream()

    companion object {
        /**
         * The feed and version this build was stamped with (`stamp.properties` beside this
         * class, which a release build carries), or null for an unstamped build.
         */
        fun stamped(): Pair<String, String>? {
            val p = Properties()
            SelfUpdate::class.java.getResourceAsStream("stamp.properties")?.use(p::load) ?: return null
            val feed = p.getProperty("feed")?.takeIf { it.isNotBlank() } ?: return null
            val version = p.getProperty("version")?.takeIf { it.isNotBlank() } ?: return null
            return feed to version
        }

        private fun parts(v: String): List<Int> =
            v.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: return emptyList() }

        /** Compares versions part by part as numbers: 1.10 is newer than 1.9. */
        private fun newer(a: String, b: String): Int {
            val x = parts(a)
            val y = parts(b)
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return 0
        }
    }
}
