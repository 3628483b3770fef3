/*
 * Renders a Compose licence screen whose content depends on the current Licence state: an active
 * licence shows its key, last-check time and a two-step removal, a lapsed one offers a re-check,
 * and any other state asks for a key to activate. Network-bound calls go through a local runWork
 * helper, which sets a busy flag, runs the call on the IO dispatcher, keeps any exception text as
 * problem, and then copies licence.state back into the screen's own state. That copy is how the
 * screen learns of changes, so any new Licence call must be followed by reading licence.state
 * again.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.dorvavio.home.Licence

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Licence screen: activates this computer with a key sold on Gumroad, or
 * shows the active licence with a way to remove it from this computer.
 */
@Composable
fun LicenceScreen(licence: Licence, onUsable: () -> Unit, onClose: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    // This is a snapshot taken when the composable is first remembered and does not follow licence
    // changes on its own, which is why runWork and the Remove button reassign it.
    var state by remember { mutableStateOf(licence.state) }
    var key by remember { mutableStateOf("") }
    // While busy is true, the key field and the Check and Activate buttons are disabled, so a
    // second call cannot start while one is still running.
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    // This is declared inside the composable, so it captures this composition's remembered state
    // variables and coroutine scope.
    fun runWork(work: () -> Unit) {
        busy = true
        // The previous error is cleared first, so any message shown afterwards belongs to the
        // latest attempt.
        problem = null
        scope.launch {
            // Exceptions from work() are caught inside this block, so the coroutine always reaches
            // the state refresh below, whether the call succeeds or fails.
            withContext(Dispatchers.IO) {
                try {
                    work()
                } catch (e: Exception) {
                    // If the exception has no message, its toString is used instead, such as the
                    // exception class name, so the error block never shows an empty line.
                    problem = e.message ?: e.toString()
                }
            }
            // The state is read again after both success and failure, so a refused activation can
            // show its Refused reason on the next composition.
            state = licence.state
            busy = false
            // With onClose set the screen stays open; otherwise a usable licence moves on.
            if (licence.usable && onClose == null) onUsable()
        }
    }

    Box(
        Modifier.fillMaxSize().padding(40.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Dorvavio Home licence", color = P.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)

            // Binding the state to s lets the branches use smart-cast fields such as checkedAt and
            // reason.
            when (val s = state) {
                is Licence.State.Active -> {
                    Text("This computer is activated.", color = P.ink2, fontSize = 14.sp)
                    KV("Key", licence.shownKey().orEmpty(), mono = true)
                    // checkedAt is taken as epoch milliseconds and formatted in the default
                    // locale's date-time style.
                    KV("Last checked", DateFormat.getDateTimeInstance().format(Date(s.checkedAt)))
                    // The computer limit shows 3 whenever rule or its maxComputers is null.
                    Text(
                        "Dorvavio Home checks the licence with Gumroad once a day and keeps working offline for 30 days." +
                            " A key works on up to ${licence.rule?.maxComputers ?: 3} computers;" +
                            " to move it to a new one, email help@licence-desk.example.",
                        color = P.ink2, fontSize = 13.sp, lineHeight = 19.sp,
                    )
                    // This confirmation flag is remembered inside the Active branch, so it starts
                    // false each time the screen enters that branch.
                    var removing by remember { mutableStateOf(false) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The Done button appears only when the caller supplied onClose.
                        onClose?.let { PrimaryButton("Done", onClick = it) }
                        if (!removing) {
                            QuietButton("Remove from this computer") { removing = true }
                        } else {
                            Text(
                                "Chief stops here. Activating again counts as another computer.",
                                color = P.warn, fontSize = 12.sp,
                            )
                            // forget is called directly on click rather than through runWork, and
                            // state is then re-read so the when moves out of the Active branch.
                            SmallButton("Remove") { licence.forget(); state = licence.state }
                            SmallButton("Keep") { removing = false }
                        }
                    }
                }

                is Licence.State.Lapsed -> IssueBlock(
                    Tone.WARN, "The licence needs a check",
                    "Dorvavio Home hasn't reached Gumroad for more than 30 days. Connect to the internet and check again.",
                    actions = {
                        SmallButton(if (busy) "Checking…" else "Check now", enabled = !busy) {
                            runWork { licence.check() }
                        }
                    },
                )

                else -> {
                    Text(
                        "Enter the licence key from your Gumroad receipt. Chief starts once this computer is activated.",
                        color = P.ink2, fontSize = 14.sp, lineHeight = 20.sp,
                    )

                    // The else branch covers every state other than Active and Lapsed, and only
                    // Refused adds its reason above the key field.
                    if (s is Licence.State.Refused) {
                        IssueBlock(Tone.BAD, "Not activated", s.reason)
                    }

                    OutlinedTextField(
                        value = key,
                        onValueChange = { key = it },
                        enabled = !busy,
                        singleLine = true,
                        placeholder = { Text("Licence key") },
                        textStyle = TextStyle(fontFamily = FontFamily.Monospace, color = P.ink, fontSize = 14.sp),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Activate needs non-blank text, and the key is passed as typed with no
                        // trimming, so surrounding spaces are sent as well.
                        PrimaryButton(
                            text = if (busy) "Activating…" else "Activate",
                            enabled = !busy && key.isNotBlank(),
                        ) { runWork { licence.activate(key) } }

                        // The Buy button appears only when a rule exists and its buyUrl is
                        // non-blank.
                        licence.rule?.buyUrl?.takeIf { it.isNotBlank() }?.let { url ->
                            QuietButton("Buy Dorvavio Home") { open(url) }
                        }
                    }

                    Text(
                        "Your key is checked with Gumroad, who sold it." +
                            " Dorvavio Home keeps only the key and when it was last checked.",
                        color = P.ink3, fontSize = 12.sp, lineHeight = 17.sp,
                    )
                }
            }

            // This block is shown below whichever branch is active, so a failed call stays visible
            // until the next runWork clears it.
            problem?.let { IssueBlock(Tone.BAD, "Couldn't do that", it) }
        }
    }
}
