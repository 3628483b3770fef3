/*
 * Supplies the desktop Compose UI's shared look: two fixed color palettes, a theme wrapper, and
 * small styled widgets and helpers. DorvavioTheme picks a palette from Look.appearance and feeds
 * it both to LocalPalette and to a Material 3 color scheme, so that P and Material components
 * agree. Most widgets read their colors through P, so they follow the chosen appearance only when
 * placed inside DorvavioTheme. The clipboard and browser helpers go through java.awt and return or
 * drop failures rather than throw. The text helpers turn timestamps into short ages and turn URLs
 * in mono text into clickable links.
 */
package app.dorvavio.homeapp

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay

// ---- Palettes ----
private val DarkPalette =
    Palette(
        win = Color(0xFF101211),
        raise = Color(0xFF1A1D1B),
        line = Color(0xFF2A2E2C),
        ink = Color(0xFFF5F5F7),
        ink2 = Color(0xFFA3A8A5),
        ink3 = Color(0xFF6B706D),
        accent = Color(0xFF6FDCA6),
        accentInk = Color(0xFF04140C),
        accentSoft = Color(0xFF12291E),
        up = Color(0xFF5FD39B),
        warn = Color(0xFFF2C14E),
        warnSoft = Color(0xFF2E2610),
        bad = Color(0xFFFF6B5E),
        badSoft = Color(0xFF331512),
        away = Color(0xFF565A58),
    )

/**
 * DorvavioTheme chooses between this palette and DarkPalette using isDark(), and each slot here
 * feeds the same scheme roles as its dark twin.
 */
private val LightPalette =
    Palette(
        win = Color(0xFFFFFFFF),
        raise = Color(0xFFF5F5F7),
        line = Color(0xFFE3E3E8),
        ink = Color(0xFF1D1D1F),
        ink2 = Color(0xFF6E6E73),
        ink3 = Color(0xFFA1A1A6),
        accent = Color(0xFF1F7A55),
        accentInk = Color(0xFFFFFFFF),
        accentSoft = Color(0xFFE7F3ED),
        up = Color(0xFF2FA36B),
        warn = Color(0xFFB97F0A),
        warnSoft = Color(0xFFFBF1D6),
        bad = Color(0xFFC9342A),
        badSoft = Color(0xFFFBE4E1),
        away = Color(0xFFB4B4BA),
    )

/**
 * Defaults to the dark palette, so P read outside DorvavioTheme never throws, but it ignores the
 * chosen appearance.
 */
val LocalPalette = staticCompositionLocalOf { DarkPalette }

// The current palette, read as `P.raise`, `P.line`, …
val P: Palette
    /**
     * As a composable getter, this can be read only during composition, and it returns the palette
     * from the nearest LocalPalette provider.
     */
    @Composable get() = LocalPalette.current

/**
 * For SYSTEM, the result follows the operating system's dark setting at composition time, so the
 * palette can switch while the app runs.
 */
@Composable
fun isDark(): Boolean = when (Look.appearance) {
    Appearance.DARK -> true
    Appearance.LIGHT -> false
    Appearance.SYSTEM -> isSystemInDarkTheme()
}

@Composable
fun DorvavioTheme(content: @Composable () -> Unit) {
    val dark = isDark()
    val palette = if (dark) DarkPalette else LightPalette
    // Starts from Material's stock dark or light scheme and overrides only the listed roles; any
    // role not listed keeps Material's default color and may not match the palette.
    val scheme =
        (if (dark) darkColorScheme() else lightColorScheme()).copy(
            primary = palette.accent,
            onPrimary = palette.accentInk,
            primaryContainer = palette.accentSoft,
            onPrimaryContainer = palette.ink,
            background = palette.win,
            onBackground = palette.ink,
            surface = palette.win,
            onSurface = palette.ink,
            surfaceVariant = palette.raise,
            onSurfaceVariant = palette.ink2,
            error = palette.bad,
            errorContainer = palette.badSoft,
            onErrorContainer = palette.ink,
            outline = palette.line,
            outlineVariant = palette.line,
            surfaceContainerHigh = palette.raise,
            surfaceContainerHighest = palette.raise,
            surfaceContainerLow = palette.raise,
            surfaceContainerLowest = palette.raise,
        )
    // The palette is provided outside MaterialTheme, so content sees P and the scheme from the
    // same choice. Because LocalPalette is static, a palette switch recomposes everything below
    // this point.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme) {
            // The full-size Surface paints the window background and gives uncolored text the
            // onSurface color, which is ink.
            Surface(modifier = Modifier.fillMaxSize(), color = palette.win, content = content)
        }
    }
}

// ---- Buttons: pill-shaped ----
private val Pill = RoundedCornerShape(50)

/**
 * Only the enabled colors are set, so a disabled button falls back to Material's default disabled
 * colors.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = Pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = P.accent,
            contentColor = P.accentInk,
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 9.dp),
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * No colors are passed, so the label takes MaterialTheme's primary color, which DorvavioTheme maps
 * to palette.accent.
 */
@Composable
fun QuietButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        shape = Pill,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 9.dp),
    ) {
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun SmallButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // A fixed 28 dp height with zero vertical padding keeps the button below Material's usual 40
    // dp minimum, and the 12 sp label still fits.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = Pill,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = P.ink),
        border = BorderStroke(1.dp, P.line),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        modifier = Modifier.defaultMinSize(minHeight = 28.dp).height(28.dp),
    ) {
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun CopyButton(label: String = "Copy", text: () -> String) {
    // The effect is keyed on copied, so it restarts only when the value changes. Once copied turns
    // true, the effect waits 1.4 s and then clears it. A second successful click while the flag is
    // already true sets the same value, so the timer is not restarted. A failed click sets the
    // flag to false and cancels the wait.
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) {
        if (copied) {
            delay(1400)
            copied = false
        }
    }
    // text is a lambda, so the string to copy is built only at click time.
    SmallButton(if (copied) "Copied" else label) {
        // Shows "Copied" only when the clipboard write succeeded.
        copied = copyText(text()).isSuccess
    }
}

// ---- Copies text to the system clipboard; failures are returned, not thrown ----
fun copyText(text: String): Result<Unit> = runCatching {
    // A null owner means no callback runs when another program replaces the clipboard contents. A
    // headless or unavailable clipboard throws, and runCatching turns that into a failure Result.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

// ---- Opens a web page in the browser; failures (no browser, headless) are swallowed ----
fun open(url: String) {
    // A malformed url makes the URI constructor throw before any browser is tried, and that error
    // is dropped too, so the caller never learns whether a page opened.
    runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url)) }
}

/** How long ago [at] (epoch ms) was, in short words: "just now", "5 min ago", "3 h ago", "2 d ago". */
fun ageOf(at: Long): String {
    // Integer division floors each unit: 59,999 ms gives 0 min, "just now"; 90 min gives "1 h
    // ago"; 2,000 min gives "1 d ago". A timestamp in the future gives zero or a negative count,
    // which also reads "just now".
    val min = (System.currentTimeMillis() - at) / 60_000
    return when {
        min < 1 -> "just now"
        min < 60 -> "$min min ago"
        min < 24 * 60 -> "${min / 60} h ago"
        else -> "${min / (24 * 60)} d ago"
    }
}

// ---- Small widgets ----
@Composable
fun Dot(tone: Tone, size: Dp = 8.dp) {
    Box(Modifier.size(size).background(P.of(tone), CircleShape))
}

/**
 * scale(0.7f) shrinks only the drawing and leaves the layout at full size. height(24.dp) trims the
 * reserved height so the switch does not stretch the rows it sits in.
 */
@Composable
fun Toggle(on: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // A scaled-down Switch with pinned thumb and track colors.
    Switch(
        checked = on,
        onCheckedChange = onChange,
        enabled = enabled,
        modifier = Modifier.scale(0.7f).height(24.dp),
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = P.accent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = P.away,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/**
 * selected is an index into options; an index outside the list highlights no segment. A click
 * calls onSelect even for the segment already selected, and the caller owns and updates the
 * selection.
 */
@Composable
fun Seg(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier
            .background(P.raise, RoundedCornerShape(9.dp))
            .padding(2.dp),
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            // clip comes before background and clickable, so both the white fill and the ripple
            // follow the 7 dp corners. That radius is the outer 9 dp minus the 2 dp padding, which
            // keeps the corners concentric.
            Text(
                label,
                color = if (on) P.ink else P.ink2,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (on) P.win else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
}

@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(P.line))
}

// ---- Rows ----
@Composable
fun GroupTitle(text: String) {
    // Kotlin's uppercase() does not depend on the device locale, so the same title always
    // uppercases the same way.
    Text(
        text.uppercase(),
        color = P.ink3,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.8.sp,
    )
}

/** A quiet note line. */
@Composable
fun Hint(text: String) {
    Text(text, color = P.ink2, fontSize = 13.sp, lineHeight = 18.sp)
}

/** A titled part of a card, its content stacked under the title. */
@Composable
fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, color = P.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/**
 * The value takes the remaining width through weight(1f) and is right-aligned, so the name keeps
 * its natural width while a long value wraps to two lines and then ends in an ellipsis. off greys
 * out and strikes through both texts and overrides valueColor. mono changes the font of the name
 * only.
 */
@Composable
fun KV(name: String, value: String, off: Boolean = false, valueColor: Color? = null, mono: Boolean = false, trailing: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            name,
            color = if (off) P.ink3 else P.ink2,
            fontSize = 13.sp,
            fontFamily = if (mono) FontFamily.Monospace else null,
            textDecoration = if (off) TextDecoration.LineThrough else null,
        )
        Text(
            value,
            color = if (off) P.ink3 else (valueColor ?: P.ink),
            fontSize = 13.sp,
            textDecoration = if (off) TextDecoration.LineThrough else null,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            modifier = Modifier.weight(1f),
        )
        trailing?.invoke()
    }
}

// ---- Mono block: URLs rendered as accent links ----
// URLs in the text become clickable links.
fun linked(text: String, color: Color): AnnotatedString =
    buildAnnotatedString {
        // A match stops at whitespace, angle brackets, double quotes and the middle dot, so a URL
        // next to these characters ends cleanly.
        val urlRegex = Regex("""https?://[^\s<>"·]+""")
        var last = 0
        urlRegex.findAll(text).forEach { m ->
            // Peel sentence punctuation a URL usually runs into.
            var url = m.value
            // A match ending in ")." loses both characters. The loop cannot empty the string,
            // because every match starts with the letters of its scheme.
            while (url.isNotEmpty() && url.last() in ".,);:!?") url = url.dropLast(1)
            // The plain text between the previous link and this match is appended unstyled.
            append(text.substring(last, m.range.first))
            withLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline)))) {
                append(url)
            }
            // The cursor moves to the end of the trimmed URL, not the end of the match, so the
            // peeled punctuation is appended as plain text by the next step.
            last = m.range.first + url.length
        }
        append(text.substring(last))
    }

@Composable
fun Mono(text: String, modifier: Modifier = Modifier) {
    // SelectionContainer lets the user select and copy the block, while the link annotations still
    // open URLs on click.
    SelectionContainer(modifier) {
        // The background is set before the padding, so the rounded fill covers the padded area.
        Text(
            linked(text, P.accent),
            color = P.ink,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 18.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(P.win, RoundedCornerShape(9.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

// ---- IssueBlock: a tone-tinted block with a title, the detail text, and a
// Copy action that copies both.
@Composable
fun IssueBlock(tone: Tone, title: String, text: String, actions: @Composable () -> Unit = {}) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(P.soft(tone), RoundedCornerShape(14.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, color = P.of(tone), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A blank text skips the mono block entirely, leaving only the title and the action row.
        if (text.isNotBlank()) Mono(text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            actions()
            // Custom actions come before Copy. Trimming removes the trailing newline when the text
            // is blank, so only the title is copied.
            CopyButton { "$title\n$text".trim() }
        }
    }
}
