package app.dorvavio.homeapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

import app.dorvavio.home.AtRest
import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Recipe
import app.dorvavio.home.Recipes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The navigator for the current composition; null where none is provided.
 */
val LocalNavigator = staticCompositionLocalOf<Navigator?> { null }

/**
 * Run a ready-made task headlessly, keep the page it produces under the config
 * dir, and open it in the browser. Returns the problem, the text, or a note that
 * the page was opened.
 */
suspend fun runHere(config: HomeConfig, r: Recipe): String {
    // The task runs on the IO dispatcher so a slow run never blocks the caller's thread.
    val out = withContext(Dispatchers.IO) { Recipes.run(r) }
    out.html?.let { html ->
        AtRest.of(config.dir).writeText(java.io.File(config.dir, "pages/${r.name}.html"), html)
        // The temp copy is what the browser opens, while the copy under pages/ is the one kept;
        // the prefix carries the task name so several runs don't collide.
        val f = java.io.File.createTempFile("dorvavio-${r.name}-", ".html")
        f.deleteOnExit()
        // Owner-only read access for the temporary page.
        f.setReadable(false, false)
        // Clearing read for everyone first, then granting it to the owner alone, leaves the temp
        // page readable only by its owner; the order matters, since granting first would be
        // undone.
        f.setReadable(true, true)
        f.writeText(html)
        // Browsing can fail headlessly or where no desktop is supported; the failure is swallowed
        // so the text or problem is still returned.
        runCatching { java.awt.Desktop.getDesktop().browse(f.toURI()) }
    }
    // A problem wins over text, and the opened note appears only when the run gave neither.
    return out.problem ?: out.text ?: "Opened in your browser."
}

/**
 * The ask island: sets up the ask panel's state and effects and draws it on the
 * shared panel surface.
 */
@Composable
fun AskBox(
    config: HomeConfig,
    home: Boolean,
    look: suspend () -> Found?,
    onAction: (AskAction) -> Unit,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    /** The fallback corpus file actions read. */
    val corpus = remember { Corpus.bundled() }
    val focus = remember { FocusRequester() }
    val nav = LocalNavigator.current
    val question = remember { mutableStateOf("") }
    /** What was asked, held for the result. */
    val asked = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf<Ask?>(null) }
    /** The words the substrate produced for the actions, held beside the run. */
    val worded = remember { mutableStateOf<Grounding?>(null) }
    val thinking = remember { mutableStateOf(false) }
    /** What the ready-made task produced — text + the opened page, or why it couldn't. */
    val ran = remember { mutableStateOf<String?>(null) }
    /** The in-flight ask, so a new question can supersede it. */
    val job = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    /** The words for the grid, keyed by the exact set of pages they are for. */
    val cache = remember { mutableStateOf<Pair<String, Grounding>?>(null) }

    // Each bump of the navigator's focus counter hands the keyboard to the ask field.
    LaunchedEffect(nav?.focusAsk) {
        // The counter starts at zero, so the first composition, or a missing navigator, never
        // steals focus.
        if ((nav?.focusAsk ?: 0) > 0) {
            // Requesting focus before the field is attached throws, so that case is ignored.
            runCatching { focus.requestFocus() }
        }
    }

    AskSurface {
        AskBoxContent(
            config, focus, scope, look, home, corpus,
            question, job, asked, worded, ran, thinking, cache, answer, onAction,
        )
    }
}

@Composable
private fun AskBoxContent(
    config: HomeConfig,
    focus: FocusRequester,
    scope: kotlinx.coroutines.CoroutineScope,
    look: suspend () -> Found?,
    home: Boolean,
    corpus: List<Corpus.Entry>,
    question: MutableState<String>,
    job: MutableState<kotlinx.coroutines.Job?>,
    asked: MutableState<String>,
    worded: MutableState<Grounding?>,
    ran: MutableState<String?>,
    thinking: MutableState<Boolean>,
    cache: MutableState<Pair<String, Grounding>?>,
    answer: MutableState<Ask?>,
    onAction: (AskAction) -> Unit,
) {
}
