/*
 * Shows the setup tour one step at a time over the desk, with the step number held in
 * Screens.tour, where null means no tour. The step list is built afresh on each recomposition:
 * four steps on a Home (phone, model, recovery key, helpers), or one step on a staff machine
 * (joining a Home). Each step's readiness is read from live state, so the main button's label can
 * change while the step is open. The model check polls in the background, and the recovery card's
 * save sets a remembered flag. Back, Close and the main button only write Screens.tour, and App
 * then removes or redraws this surface.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dorvavio.home.HelperServer
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.HomeNode
import kotlinx.coroutines.delay

/** The setup tour: one step per setup card, over the desk, at [Screens.tour]. */
@Composable
fun Tour(config: HomeConfig, node: HomeNode?, helper: HelperServer?, step: Int, screens: Screens) {
    // Whether the model is there is asked again every few seconds, so Next appears once it is.
    val model by produceState(false, step) { while (true) { value = modelReady(config); delay(3_000) } }
    // Set by the recovery card's save, so that step's button turns to Next at once.
    val saved = remember { mutableStateOf(config.recoverySaved) }
    // App makes a HomeNode only on a Home and a HelperServer only on a staff machine, so when node
    // is null the helper is there. The ready values are read on each recomposition: the node's
    // status, the 3-second model poll, the saved flag, and the helper count.
    val steps = if (node != null) listOf(
        TourStep("📱", "Your phone", "Chief answers you on your phone, in Chief of Staff. Pair it once with the code below.",
            ready = node.status.value.owner != null, logo = true) { PhoneCard(node) },
        TourStep("🧠", "The model", "Chief thinks with a model that runs on this computer, through Ollama. Nothing you say leaves the house.",
            ready = model) { ModelCard(node) },
        TourStep("🔑", "Your recovery key", "What Dorvavio Home keeps is encrypted. These words bring it back on a new computer.",
            ready = saved.value) { RecoveryKeyCard(config) { saved.value = true } },
        TourStep("🖥️", "Helpers", "Other computers in the house can take work from Chief: a Mac for iOS builds, a box with a GPU.",
            ready = node.helpers.all.isNotEmpty()) { HelpersCard(node) },
    ) else listOf(
        TourStep("🏠", "Your Home", "This computer works for the Chief on your Home. Paste its code there to join.",
            ready = helper!!.status.value.chief != null, logo = true) { YourHomeCard(helper) },
    )
    // The stored step may be out of range for this list, so it is clamped. For example, tour = 5
    // on a staff machine, whose list has one step, gives i = 0, and a negative value also gives 0.
    val i = step.coerceIn(0, steps.lastIndex)
    val s = steps[i]
    // The step is drawn on the window colour across the whole area, so the desk beneath stays
    // hidden.
    Box(Modifier.fillMaxSize().background(P.win), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Only steps marked logo show the image. remember keeps the decoded bitmap across
            // recompositions, and use closes the resource stream once it has been read.
            if (s.logo) Image(remember { BitmapPainter(TourStep::class.java.getResourceAsStream("/logo.png")!!.use(::loadImageBitmap)) }, "Dorvavio Home", Modifier.size(64.dp))
            // Steps are counted from 1 on screen, while i counts from 0.
            Text("Step ${i + 1} of ${steps.size}", color = P.ink3, fontSize = 12.sp)
            Text("${s.emoji} ${s.title}", fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Text(s.pitch, color = P.ink2, fontSize = 14.sp, lineHeight = 20.sp)
            s.body()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // There is no Back on the first step.
                if (i > 0) QuietButton("Back") { screens.tour = i - 1 }
                Spacer(Modifier.weight(1f))
                // Closing sets the tour to null, and App then stops drawing this surface.
                QuietButton("Close") { screens.tour = null }
                // The button moves on whether or not the step is ready; only its label depends on
                // readiness. On the last step it ends the tour by setting null.
                PrimaryButton(TourLogic.nextLabel(i, steps.size, s.ready, "Done")) { screens.tour = if (i < steps.lastIndex) i + 1 else null }
            }
        }
    }
}
