/*
 * Holds one name and value line with two flags defaulting to false and an optional toggle
 * callback.
 */
package app.dorvavio.homeapp

data class DirLineView(
    val name: String,
    val value: String,
    val off: Boolean = false,
    val accent: Boolean = false,
    val onToggle: ((Boolean) -> Unit)? = null,
)
