/*
 * Compose screens for the data folder's at-rest key: one card shows, exports and checks the
 * recovery words, and one locked screen takes them back. RecoveryKeyCard reads the words from
 * AtRest and keeps local state: whether they are shown, and the last save message. While
 * config.recoverySaved is false, the user must retype two words picked by RecoveryCheck.positions
 * before confirming. Both save buttons end in saveWordsTo, which writes an owner-only file and
 * returns a message for the card to display. LockedScreen passes the typed words to AtRest.restore
 * and turns each outcome into either onOpen or an error line.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvavio.home.AtRest
import app.dorvavio.home.HomeConfig

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

/**
 * The recovery-key card, or the plain statement that the data folder
 * isn't encrypted on this computer.
 */
@Composable
fun RecoveryKeyCard(config: HomeConfig, show: Boolean = false, onSaved: () -> Unit) {
    val rest = AtRest.of(config.dir)
    // remember has no key, so the words stay those read on first composition even if config.dir
    // later changes.
    val words = remember { rest.words() }

    // Null words means there is no key store, so the card shows only the warning and returns
    // before any key controls.
    if (words == null) {
        Text(
            "This computer has no place to keep a key, so Dorvavio Home's data folder " +
                "isn't encrypted.",
            color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
        )
        Hint(
            "It stays readable to anyone with this computer's disk. " +
                "Turn on FileVault (System Settings → Privacy & Security) to protect it.",
        )
        return
    }

    // The show argument only seeds this state; later changes to show are ignored by remember.
    var shown by remember { mutableStateOf(show) }
    var said by remember { mutableStateOf<String?>(null) }

    // Three hidden states are possible: already saved (confirmation plus "show again"), not yet
    // saved (privacy prompt), or shown (the grid below).
    if (config.recoverySaved && !shown) {
        Text("✓ You've saved your recovery key.", fontWeight = FontWeight.SemiBold)
        Hint(
            "The key itself is in ${rest.where}. The words bring it back on a new computer.",
        )
        OutlinedButton(onClick = { shown = true }) { Text("Show the words again") }
        return
    }

    if (!shown) {
        Hint("Make sure nobody can see your screen, then show them.")
        Button(onClick = { shown = true }) { Text("Show me the recovery key") }
        return
    }

    SelectionContainer {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows of four, numbered row * 4 + i + 1: row 2, i 3 gives 12; "%2d" pads single
            // digits so " 9." lines up with "10.".
            words.chunked(4).forEachIndexed { row, four ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    four.forEachIndexed { i, w ->
                        Text(
                            "%2d. %s".format(row * 4 + i + 1, w),
                            modifier = Modifier.width(150.dp),
                            fontSize = 14.sp, fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CopyButton("Copy the words") { words.joinToString(" ") }
        // The iCloud option appears only when RecoveryCheck.iCloudDocs exists as a directory.
        if (RecoveryCheck.iCloudDocs.isDirectory) {
            SmallButton("Save to iCloud Drive") {
                // The returned message lands in said and is shown under the buttons.
                said = saveWordsTo(RecoveryCheck.iCloudFile(hostLabel()), words, iCloud = true)
            }
        }
        SmallButton("Save to a file…") { said = saveWords(words) }
    }
    said?.let { Hint(it) }

    if (!config.recoverySaved) {
        // Keyed on words so the same two positions survive recomposition; a and b are zero-based,
        // hence the + 1 in the labels.
        val (a, b) = remember(words) { RecoveryCheck.positions(words) }
        var ta by remember { mutableStateOf("") }
        var tb by remember { mutableStateOf("") }
        Text(
            "To check you have them, type two back.",
            modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = ta, onValueChange = { ta = it }, modifier = Modifier.weight(1f),
                label = { Text("Word ${a + 1}") }, singleLine = true,
            )
            OutlinedTextField(
                value = tb, onValueChange = { tb = it }, modifier = Modifier.weight(1f),
                label = { Text("Word ${b + 1}") }, singleLine = true,
            )
        }
        // Recomputed on every keystroke; the confirm button is enabled only when both typed words
        // match their positions.
        val right = RecoveryCheck.matches(words, a, ta) && RecoveryCheck.matches(words, b, tb)
        Button(
            enabled = right,
            onClick = { config.recoverySaved = true; shown = false; onSaved() },
        ) { Text("I have saved my recovery key") }
        // The mismatch hint waits until both fields have text, so it doesn't appear while the
        // first word is still being typed.
        if (ta.isNotBlank() && tb.isNotBlank() && !right) {
            Hint("Not quite: check those two against your copy.")
        }
    } else {
        OutlinedButton(onClick = { shown = false }) { Text("Hide") }
    }
}

/**
 * Asks where to save the recovery words and writes them there.
 */
private fun saveWords(words: List<String>): String {
    // The dialog's parent is the active Frame if there is one, otherwise the first visible Frame.
    val frame = Window.getWindows()
        .filterIsInstance<Frame>()
        .firstOrNull { it.isActive }
        ?: Window.getWindows().filterIsInstance<Frame>()
            .firstOrNull { it.isVisible }
    val d = FileDialog(frame, "Save your Dorvavio Home recovery key", FileDialog.SAVE)
    d.file = "Dorvavio Home recovery key (${hostLabel()}).txt"
    // A save FileDialog is modal, so this blocks until the user picks a file or cancels;
    // cancelling leaves file null.
    d.isVisible = true
    val file = d.file ?: return "Not saved."
    return saveWordsTo(File(d.directory, file), words, iCloud = false)
}

private fun saveWordsTo(f: File, words: List<String>, iCloud: Boolean): String =
    try {
        // Any old file is deleted first because Files.createFile fails when the path exists;
        // creating it with rw------- sets owner-only access before the words are written.
        f.parentFile?.mkdirs()
        f.delete()
        // On a file system without POSIX attributes this throws, and the catch below turns that
        // into a message.
        Files.createFile(
            f.toPath(),
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        )
        // writeText writes into the file just created, so the restricted mode stays in place.
        f.writeText(RecoveryCheck.fileText(words, hostLabel()))
        if (iCloud) {
            "Saved to iCloud Drive → Documents → Dorvavio Home. It's end-to-end encrypted there " +
                "only with Advanced Data Protection on (System Settings → Apple Account → iCloud)."
        } else {
            "Saved to ${f.path}. Keep a copy somewhere other than this computer: a password " +
                "manager, iCloud, a USB stick or a printout."
        }
    } catch (e: Throwable) {
        "Couldn't save it there: ${e.message}"
    }

private fun hostLabel(): String = try {
    // Strips the mDNS suffix, e.g. "studio.local" becomes "studio"; the label goes into both the
    // file name and the file text.
    InetAddress.getLocalHost().hostName.removeSuffix(".local")
} catch (e: Throwable) {
    "this computer"
}

/** Shown when the data folder is encrypted and this computer doesn't have its key. */
@Composable
fun LockedScreen(rest: AtRest, onOpen: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("🔑 Your Home is locked", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "What Dorvavio Home keeps here is encrypted, and this computer doesn't have its " +
                "key yet. Type or paste the 24 recovery words you saved when you set it up.",
        )
        var text by remember { mutableStateOf("") }
        var said by remember { mutableStateOf<String?>(null) }
        OutlinedTextField(
            value = text, onValueChange = { text = it; said = null },
            modifier = Modifier.fillMaxWidth(), label = { Text("Recovery words") },
            minLines = 3,
        )
        Button(
            enabled = text.isNotBlank(),
            onClick = {
                said = when (rest.restore(text)) {
                    AtRest.Restore.Done -> {
                        // Only success opens the Home, and it clears the message instead of
                        // setting one.
                        onOpen()
                        null
                    }
                    AtRest.Restore.BadWords ->
                        "Those aren't 24 recovery words (check for a missing or misspelt word)."
                    AtRest.Restore.WrongKey ->
                        "Those words are a recovery key, but not this Home's."
                    AtRest.Restore.AlreadySet ->
                        "This computer already has a different key."
                    // rest.where names the key store, giving the user a place to check.
                    AtRest.Restore.NoStore ->
                        "This computer has nowhere to keep the key (${rest.where})."
                }
            },
        ) { Text("Open my Home") }
        said?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        Hint(
            "Lost the words? The data in ${rest.dir.path} can't be opened without them. " +
                "To start afresh, quit, move that folder away, and open Dorvavio Home again; " +
                "you'll pair your phone once more.",
        )
    }
}
