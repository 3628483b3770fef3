package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Bumps the tick every ten seconds so the card refreshes. */
internal suspend fun tickHelpersCard(tick: MutableState<Int>) {
    // Never returns by itself; it stops only when the calling coroutine is cancelled.
    while (true) { delay(10_000); setHelpersCardTick(tick, helpersCardTick(tick) + 1) }
}

private fun helpersCardTick(tick: MutableState<Int>): Int = tick.value

private fun setHelpersCardTick(tick: MutableState<Int>, v: Int) { tick.value = v }
