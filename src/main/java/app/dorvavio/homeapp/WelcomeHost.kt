package app.dorvavio.homeapp

import app.dorvavio.home.Backup
import app.dorvavio.home.HomeConfig

/** The host [Backup] reports for this computer, or null when reading it fails. */
fun hostBackupOrNull(config: HomeConfig): Backup.Host? =
    runCatching { Backup.host(config) }.getOrNull()
