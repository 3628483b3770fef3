package app.dorvavio.homeapp

import java.io.File

/**
 * Checking the recovery words back: the owner types two of the words again.
 */
object RecoveryCheck {

    /** Two different positions (0-based), derived deterministically from the
     *  words themselves. */
    fun positions(words: List<String>): Pair<Int, Int> {
        // The hash of the joined words fixes both positions, so the same words always ask for the
        // same two places.
        val h = Math.abs(words.joinToString(" ").hashCode())
        val first = h % words.size
        // The offset runs from 1 to size−1, so the second position never equals the first. This
        // needs at least two words, or the modulo divides by zero. For 24 words and h=100:
        // first=4, then (4+1+(4%23))%24=9.
        val second = (first + 1 + (h / words.size) % (words.size - 1)) % words.size
        return Pair(first, second)
    }

    /** Right iff the typed word, trimmed and lowercased, is the word at 0-based [at]. */
    fun matches(words: List<String>, at: Int, typed: String): Boolean =
        typed.trim().lowercase() == words[at]

    /** The iCloud Drive Documents folder in the user's home. */
    val iCloudDocs: File =
        File(System.getProperty("user.home"), "Library/Mobile Documents/com~apple~CloudDocs/Documents")

    /** Where this computer keeps its copy. */
    fun iCloudFile(computer: String): File =
        File(iCloudDocs, "Dorvavio Home/Dorvavio Home recovery key ($computer).txt")

    /** What the file says — the words, six to a row, with their places. */
    fun fileText(words: List<String>, computer: String): String = buildString {
        appendLine("Dorvavio Home recovery key ($computer)")
        appendLine()
        appendLine("These 24 words unlock what Dorvavio Home keeps on this computer: Chief's memory, messages and")
        appendLine("identity. You need them on a new computer, after reinstalling, or to open a restored backup.")
        appendLine("Keep them somewhere safe and private, like a password manager. Anyone with them and a copy")
        appendLine("of the data folder can read it.")
        appendLine()
        // A row's number is row*6+i+1, so the list counts from 1 across rows. For example, the
        // third word of the second row prints as 9.
        words.chunked(6).forEachIndexed { row, six ->
            appendLine(six.mapIndexed { i, w -> "%2d. %-10s".format(row * 6 + i + 1, w) }.joinToString(" ").trimEnd())
        }
    }
}
