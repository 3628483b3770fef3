package app.dorvavio.homeapp

import app.dorvavio.home.HomeConfig
import app.dorvavio.home.Ollama

/**
 * Has the configured model write an answer to [q] from [a]'s passages ([Ask.prompt]) and
 * returns the text, or null when Ollama isn't up, doesn't have the model, returns blank
 * text, or anything fails.
 */
suspend fun askBoxAnswer(
    config: HomeConfig,
    q: String,
    a: AskAnswer,
    home: Boolean
): String? = runCatching {
    // Anything but an up check, such as Ollama being down, ends the call with null before the
    // model is asked.
    val check = Ollama.check(config.ollama) as? Ollama.Check.Up ?: return@runCatching null
    if (!Ollama.has(check.models, config.model)) return@runCatching null
    // Blank text counts as no answer, the same as a failure.
    Ollama.say(config.ollama, config.model, Ask.prompt(q, a.passages, home)).takeIf { it.isNotBlank() }
}.getOrNull()
