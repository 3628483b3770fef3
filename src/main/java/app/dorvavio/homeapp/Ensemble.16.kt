package app.dorvavio.homeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dorvavio.home.LoadHistory
import app.dorvavio.home.LoadNow

// Helpers that read and write the directory capability flag, forward the directory update,
// and build the load panel sections. They use these members declared elsewhere in the file:
// fun Directory(v: EnsembleView, selected: Member?, local: LocalDirectory?, composer: Composer?, changed: Int)
// private fun Spark(label: String, values: List<Int>, color: Long, composer: Composer?, changed: Int)
private fun readByCapability(byCapability: MutableState<Boolean>) = byCapability.value

private fun writeByCapability(byCapability: MutableState<Boolean>, value: Boolean) {
    byCapability.value = value
}

private fun directoryUpdate(
    v: EnsembleView,
    selected: Member?,
    local: LocalDirectory?,
    changed: Int,
    composer: Composer?,
    forced: Int,
) {
    // Setting the low bit of the changed flags makes Directory run its body again rather than skip
    // it, even when its arguments are unchanged.
    Directory(v, selected, local, composer, updateChangedFlags(changed or 0b1))
}

@Composable
private fun loadNowSection(h: LoadHistory, m: Modifier = Modifier) {
    Column(modifier = m) {
        GroupTitle("Load now")
        Spacer(Modifier.height(4.dp))
        // Each pair from LoadNow.lines becomes one key/value row, in the order LoadNow.lines
        // returns them.
        LoadNow.lines(h.now).forEach { (k, v) -> KV(k, v) }
    }
}

@Composable
private fun lastHourSection(h: LoadHistory, m: Modifier = Modifier) {
    // The spacing sits between the title and each chart, so a hidden GPU chart leaves no extra
    // gap.
    Column(modifier = m, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GroupTitle("Last hour")
        Spark("CPU", h.cpu, p.accent)
        // Negative samples mean no GPU reading; the GPU chart is shown only if any sample exists.
        if (h.gpu.any { it >= 0 }) Spark("GPU", h.gpu, p.warn)
        Spark("Memory used", h.mem, p.ink)
    }
}
