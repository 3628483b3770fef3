package app.dorvavio.homeapp

import androidx.compose.ui.graphics.Color

/** A built palette: the tokens the theme hands out, in one place. */
data class Palette(
    val win: Color,
    val raise: Color,
    val line: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val accent: Color,     // also the colour of Tone.BUSY
    val accentInk: Color,
    val accentSoft: Color,
    val up: Color,         // Tone.OK
    val warn: Color,       // Tone.WARN
    val warnSoft: Color,
    val bad: Color,        // Tone.BAD
    val badSoft: Color,
    val away: Color,       // Tone.AWAY
) {
    /** The strong colour for a tone. */
    fun of(t: Tone): Color = when (t) {
        // NONE has no colour of its own and falls back to the secondary ink, so every tone still
        // gets a strong colour.
        Tone.OK -> up; Tone.BUSY -> accent; Tone.WARN -> warn
        Tone.BAD -> bad; Tone.AWAY -> away; Tone.NONE -> ink2
    }
    /** The soft background for a tone; tones without one use [raise]. */
    fun soft(t: Tone): Color = when (t) {
        // Only WARN and BAD get a tinted background; OK, BUSY, AWAY and NONE sit on the plain
        // raised surface.
        Tone.WARN -> warnSoft; Tone.BAD -> badSoft; else -> raise
    }
}
