package app.dorvavio.homeapp

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the "asked" flag a minute after it was set. */
private suspend fun clearHelperAskedLater(asked: MutableState<Boolean>) {
    // Only a set flag starts the wait; an unset flag returns at once without delay.
    if (helperScreenAsked(asked)) {
        delay(60_000)
        setHelperScreenAsked(asked, false)
    }
}
