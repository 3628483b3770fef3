package app.dorvavio.homeapp

import java.io.File
import java.util.Properties

/**
 * What the owner has already seen, in one file: the onboarding's one-time "welcomeSeen"
 * flag, the chosen appearance, the per-hint "already shown" marks, and the window bounds.
 */
class GuideState(dir: File) {
    private val file = File(dir, "guide.properties")
    /**
     * A missing or unreadable file leaves the properties empty, so every flag reads as unseen and
     * appearance as SYSTEM.
     */
    private val props = Properties().also {
        if (file.isFile) runCatching { file.inputStream().use { s -> it.load(s) } }
    }

    // --- the onboarding's one-time flag (welcome shown once, ever) ---

    var welcomeSeen: Boolean
        get() = props.getProperty("welcomeSeen") == "1"
        set(v) { if (v) props.setProperty("welcomeSeen", "1") else props.remove("welcomeSeen"); save() }
    // SYSTEM is the default when nothing has been stored.
    var appearance: String
        get() = props.getProperty("appearance") ?: "SYSTEM"
        set(v) { props.setProperty("appearance", v); save() }

    // --- the hint registry's "already shown" marks ---

    /** The set of hint ids the owner has already been shown -- so each hint fires at most once. */
    val hintsSeen: Set<String>
        get() = (props.getProperty("hints") ?: "")
            .split(',').filter { it.isNotBlank() }.toSet()

    /** Did the owner already see this hint? (The hint fires only if this is false.) */
    fun hintSeen(key: String): Boolean = key in hintsSeen

    /** Mark a hint as seen so it never nags again. */
    fun markHint(key: String) {
        // Adding an id already present changes nothing, so marking twice is harmless.
        val updated = hintsSeen + key
        // Sorting keeps the stored list stable, e.g. marking "b" then "a" stores "a,b". Ids are
        // split on commas when read, so an id containing a comma reads back as two.
        props.setProperty("hints", updated.sorted().joinToString(","))
        save()
    }

    /** The window's last bounds as one string, or null when none is stored. */
    var windowBounds: String?
        get() = props.getProperty("window")
        set(v) { if (v == null) props.remove("window") else props.setProperty("window", v); save() }

    /** Forget every hint mark so each hint can be shown again. */
    fun resetHints() {
        props.remove("hints")
        save()
    }

    /**
     * Each setter saves the whole property set, so concurrent saves are serialized to keep one
     * writer on the file at a time.
     */
    @Synchronized
    private fun save(): Result<Unit> =
        // A failure just loses one write's memory, never the app.
        runCatching {
            // Creates the directory on first save so a fresh install can write.
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, "Dorvavio Home: what the owner has already seen") }
        }
}
