package app.dorvavio.homeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Directory helpers: one wires the capability selector to its state, one renders
// a directory line's toggle.

// Index 1 of the selector means "by capability".
private fun onCapabilitySelected(byCapability: MutableState<Boolean>, index: Int) {
    // Every index other than 1, including 0 or out-of-range values, clears the flag.
    byCapability.value = index == 1
}
private fun forwardToggle(toggle: (Boolean) -> Unit, v: Boolean) = toggle(v)

/**
 * Remembering the wrapper per toggle keeps Toggle's callback identical across recompositions;
 * checked shows the inverse of off.
 */
@Composable
private fun DirectoryToggle(l: DirLineView, toggle: (Boolean) -> Unit) =
    Toggle(
        checked = !l.off,
        onChange = remember(toggle) { { v: Boolean -> forwardToggle(toggle, v) } },
    )
