package app.dorvavio.home

import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A computer's backup set: how many backup disks it has, when its last backup was made (epoch
 * seconds, 0 when not known) and the zone it keeps time in, so its times read as it sees them.
 */
data class BackupFact(val count: Int, val last: Long, val zone: String? = null)

/** This computer's disks, memory now and Time Machine backup set (read through `tmutil`). */
object Backup {
    data class Host(val disks: List<Facts.Disk>, val memory: Facts.Memory?, val backup: BackupFact?)

    private const val GB = 1_000_000_000L
    private const val DAY = 86_400L

    /** The backup set is null where `tmutil` is missing: there is no Time Machine to ask. */
    fun host(config: HomeConfig): Host = Host(disks(config), Discovery.memory(), backupSet())

    /**
     * Time Machine backs up hourly while its disk is there: a day without a backup means it is
     * due, a week means it is overdue.
     */
    fun state(b: BackupFact, now: Long): String {
        val age = now / 1000 - b.last
        return when {
            b.count == 0 -> "none"
            b.last == 0L -> "unknown"
            age <= DAY -> "ok"
            age <= 7 * DAY -> "due"
            else -> "overdue"
        }
    }

    /** One line, opening with a one-character status glyph and a space. */
    fun verdict(b: BackupFact, now: Long): String {
        val age = now / 1000 - b.last
        val ago = when {
            age < 5400 -> "${(age + 59) / 60} min"
            age < 2 * DAY -> "${(age + 1800) / 3600} hours"
            else -> "${age / DAY} days"
        }
        return when (state(b, now)) {
            "none" -> "✗ No backup disk: Time Machine isn't set up"
            "unknown" -> "⚠ Last backup not known: is the backup disk connected?"
            "ok" -> "✓ Last backup $ago ago"
            "due" -> "⚠ Last backup $ago ago: one is due"
            else -> "✗ Last backup $ago ago: overdue"
        }
    }

    /** The zone the backed-up computer keeps, or [zone] when it didn't say or isn't known here. */
    fun zoneOf(b: BackupFact, zone: ZoneId): ZoneId =
        b.zone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: zone

    private fun backupSet(): BackupFact? {
        if (!Discovery.has("tmutil")) return null
        val count = Discovery.exec("tmutil", "destinationinfo").orEmpty().lines()
            .count { it.substringBefore(':').trim() == "Name" }
        // A backup is named for the local time it was made: …/2024-01-15-123456(.backup)
        val last = Discovery.exec("tmutil", "latestbackup")
            ?.let { Regex("\\d{4}-\\d{2}-\\d{2}-\\d{6}").findAll(it).lastOrNull()?.value }
            ?.let { LocalDateTime.parse(it, DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss")) }
            ?.atZone(ZoneId.systemDefault())?.toEpochSecond() ?: 0L
        return BackupFact(count, last, ZoneId.systemDefault().id)
    }

    /** The disks that matter here: the system's, the home folder's, the projects folder's and any mounted volume. */
    private fun disks(config: HomeConfig): List<Facts.Disk> =
        (listOfNotNull(File("/"), File(System.getProperty("user.home")), config.projectsFolder) +
            File("/Volumes").listFiles().orEmpty())
            .mapNotNull { f -> runCatching { f to Files.getFileStore(f.toPath()) }.getOrNull() }
            .filter { it.second.totalSpace > 0 }
            // Volumes of one container (a Mac's system and data) report the same space: keep one.
            .distinctBy { (_, s) -> s.totalSpace / GB to s.usableSpace / GB }
            .map { (f, s) -> Facts.Disk(f.path, s.usableSpace / GB, s.totalSpace / GB) }
}
