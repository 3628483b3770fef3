package app.dorvavio.homeapp

import kotlin.math.ln

/**
 * The Help-panel brain. The answer is extractive and cited: a BM25 search over
 * the doc sections plus this window's live sections, with suggested panels,
 * recipes and the welcome or setup tour as one-tap actions.
 *
 * [prompt] builds the grounded prompt for the opt-in model path, so a model
 * answers from the same passages.
 */
object Ask {
    /** Common words that would otherwise score every section. */
    private val STOP = setOf(
        "a", "an", "the", "is", "are", "was", "be", "do", "does", "did", "i", "me", "my",
        "you", "your", "it", "its", "this", "that", "what", "which", "who", "how", "where",
        "when", "why", "can", "could", "should", "would", "will", "to", "of", "in", "on",
        "for", "and", "or", "with", "from", "at", "by", "as", "about", "there", "here",
        "any", "some", "get", "want", "need", "please", "app", "dorvavio", "mean", "means",
        "tell", "show", "explain", "into", "if", "then", "so", "not", "no", "yes", "up",
    )

    // ---- synonyms --------------------------------------------------------
    // Everyday words mapped to the app's own vocabulary. [terms] looks them up
    // after stemming and keeps the original word beside the mapped one.

    private val SYNONYMS = mapOf(
        "staff" to "helper", "laptop" to "helper", "macbook" to "helper", "worker" to "helper",
        "node" to "machine", "computer" to "machine", "box" to "machine", "server" to "machine",
        "mac" to "machine",
        "brain" to "model", "llm" to "model", "ollama" to "model", "ai" to "model",
        "job" to "recipe", "task" to "recipe",
        "pair" to "phone", "qr" to "phone", "iphone" to "phone", "android" to "phone",
        "hand" to "handoff", "brief" to "handoff",
        "session" to "claude",
        "repository" to "repo", "checkout" to "repo",
        "log" to "activity",
        "inventory" to "inventory",
        "chief" to "chief", "boss" to "chief", "orchestrator" to "chief",
    )

    // ---- ordinary-word set -----------------------------------------------
    // Words so common they appear in many panels' keywords: a shared one of
    // these counts for less when matching a question to panels.

    private val WEAK = setOf(
        "add", "run", "code", "home", "read", "find", "project", "problem", "error", "word",
        "command", "help", "question", "connect", "download", "think", "file",
        "share", "web", "team", "branch",
        "machine", "chief",
    )

    /** Questions asking for the welcome overview. */
    private val WELCOME = Regex("""(?i)\b(welcome|overview|what( is|'s) where|what did (you|it) find|what (you|it) found|getting started|get started|where (is|are) (every|all)thing)""")

    /** Questions asking to run the setup tour. */
    private val SETUP = Regex("""(?i)\b(set ?up|tour|onboard\w*|start over|from the start)\b""")

    fun stem(w: String): String {
        return when {
            // Order matters: "ies" must be checked before the plain "s" rule so "entries" becomes
            // "entry" and not "entrie".
            w.length > 4 && w.endsWith("ies") -> w.dropLast(3) + "y"
            w.length > 4 && (w.endsWith("ches") || w.endsWith("shes") ||
                w.endsWith("xes") || w.endsWith("sses")) -> w.dropLast(2)
            // Words ending in "ss" or "us" keep their final s, so "class" and "status" are left
            // whole.
            w.length > 3 && w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") -> w.dropLast(1)
            // The length guard spares short words, so "thing" and "ring" keep their ending.
            w.length > 5 && w.endsWith("ing") -> w.dropLast(3)
            w.length > 4 && w.endsWith("ed") -> w.dropLast(2)
            else -> w
        }
    }

    /** Tokens of [text], lowercased, stop-worded, stemmed, with everyday words
     *  expanded into the app's vocabulary. */
    fun terms(text: String): List<String> = Regex("[a-z0-9]+")
        .findAll(text.lowercase()).map { it.value }
        .filter { it.length > 1 && it !in STOP }
        .map { stem(it) }
        .flatMap { w ->
            buildList {
                add(w)
                // Lookup uses the stemmed word, so keys must match stemmed forms. Entries that map
                // a word to itself add nothing.
                SYNONYMS[w]?.let { if (it != w) add(it) }
            }
        }
        .toList()

    /** How relevant a source is for an Ask about this window. */
    private fun weight(source: String): Double = when (source) {
        "docs/ROADMAP.md" -> 0.6
        "docs/onboarding.md" -> 1.5
        "this computer" -> 1.3
        else -> 1.0
    }

    // ---- search ----------------------------------------------------------

    /** BM25 over [corpus]. A question term in a section's heading earns a
     *  bonus. Returns at most [k] sections, best first. */
    fun search(corpus: List<DocSection>, question: String, k: Int = 3): List<Pair<DocSection, Double>> {
        // Repeated question words count once, so "model model" weighs no more than "model".
        val q = terms(question).distinct()
        if (q.isEmpty() || corpus.isEmpty()) return emptyList()
        val docs = corpus.map { section ->
            Triple(section, terms(section.heading).toSet(), terms(section.text).groupingBy { it }.eachCount())
        }
        // A floor of 1.0 keeps len / avg finite when every section body has no terms.
        val avg = docs.map { it.third.values.sum() }.average().coerceAtLeast(1.0)
        // Inverse document frequency: a term in every section carries no
        // information, a term in one section points straight at it.
        val df = q.associateWith { t -> docs.count { (_, head, body) -> t in head || t in body } }

        return docs.map { (section, head, body) ->
            val len = body.values.sum().toDouble()
            val score = q.sumOf { t ->
                val d = df[t] ?: 0
                // A term in no section adds nothing and also avoids a pointless log.
                if (d == 0) return@sumOf 0.0
                // The 1.0 inside the log keeps idf positive even for a term found in every
                // section. With 10 sections, a term in 1 gives ln(1 + 9.5/1.5) ≈ 1.99, while a
                // term in all 10 gives ln(1 + 0.5/10.5) ≈ 0.05.
                val idf = ln(1.0 + (docs.size - d + 0.5) / (d + 0.5))
                val tf = (body[t] ?: 0).toDouble()
                // This is BM25 with k1 = 1.2 and b = 0.75, and 2.2 is k1 + 1. A section with the
                // term in its heading but not its body still scores 1.5 × idf.
                idf * (tf * 2.2 / (tf + 1.2 * (0.25 + 0.75 * len / avg)) + (if (t in head) 1.5 else 0.0))
            }
            // The source weight scales the whole score, so the roadmap needs roughly 1.7 times the
            // raw relevance of an ordinary doc to rank equal.
            section to score * weight(section.source)
        }.filter { it.second > 0.0 }
            .sortedByDescending { it.second }
            .take(k)
    }

    // ---- windows and recipes ---------------------------------------------

    /**
     * The window panels a question is about. Tie-aware: the best-scoring
     * panel comes, and a runner-up comes too only when it scored no worse
     * than one below the best. Nothing matching yields [], never an
     * arbitrary panel.
     */
    fun panels(question: String, home: Boolean): List<Panel> {
        val q = terms(question).toSet()
        val scored = Panel.entries
            .filter { it.on(home) && it != Panel.ASK }
            .map { p ->
                // Each shared keyword is worth double, except common words,
                // which are worth single.
                p to p.keywords.map { stem(it) }.filter { it in q }.sumOf { if (it in WEAK) 1 else 2 }
            }
            .filter { it.second >= 2 }
            .sortedByDescending { it.second }
        val best = scored.firstOrNull()?.second ?: return emptyList()
        // Runners-up within one point of the best are kept, so scores 4, 3, 2 yield the panels
        // scoring 4 and 3. Double-keyword panels score 2 or more, so one common word alone never
        // qualifies.
        return scored.filter { it.second >= best - 1 }.take(2).map { it.first }
    }

    /**
     * Recipes a question is really about: an exact `/name`, "run" together
     * with the recipe's word, or enough overlap with the recipe's title.
     * Never more than two.
     */
    fun recipes(question: String, found: Found): List<FoundRecipe> {
        val lower = question.lowercase()
        val q = terms(question).toSet()
        return found.recipes.filter { r ->
            val word = r.ask.removePrefix("/").lowercase()
            // The lookahead stops "/mach" inside "/machine" from matching, and the word is escaped
            // so recipe names are taken literally.
            val slash = Regex("""(^|\s)/""" + Regex.escape(word) + """(?![a-z0-9])""").containsMatchIn(lower)
            // The recipe word is stemmed because question terms are stemmed.
            val run = "run" in q && stem(word) in q
            // The title needs max(2, ceil(n/2)) of its words in the question: 2 of 3, 3 of 5, 3 of
            // 6.
            val t = terms(r.title).toSet()
            // At least half the title's words, and at least two of them, must
            // appear in the question.
            val title = t.size >= 2 && t.count { it in q } >= maxOf(2, (t.size + 1) / 2)
            slash || run || title
        }.take(2)
    }

    /**
     * Recipes are added first, so they survive the cap of four. distinct drops duplicates before
     * that cap applies.
     */
    fun actions(question: String, found: Found): List<AskAction> = buildList {
        for (r in recipes(question, found)) add(AskAction.RunRecipe(r.name, r.ask, r.title))
        for (p in panels(question, found.home)) add(AskAction.OpenPanel(p))
        if (WELCOME.containsMatchIn(question)) add(AskAction.ShowWelcome)
        if (SETUP.containsMatchIn(question)) add(AskAction.SetupTour)
    }.distinct().take(4)

    // ---- extraction ------------------------------------------------------

    /** Shortens [text] to at most [max] characters, marked with an ellipsis. */
    fun excerpt(text: String, max: Int = 700): String {
        // A short text is returned trimmed and without an ellipsis.
        if (text.length <= max) return text.trim()
        // Cut at the last paragraph, list item or sentence end, when one falls
        // past the first third; otherwise at [max].
        val cut = text.take(max)
        // When ". " is absent, lastIndexOf gives -1 and the +1 makes it 0, so it never wins. When
        // found, the +1 keeps the full stop in the excerpt.
        val stop = maxOf(cut.lastIndexOf("\n\n"), cut.lastIndexOf("\n- "), cut.lastIndexOf(". ") + 1)
        // A break in the first third would leave too short an excerpt, so the hard cut at max is
        // used instead.
        return (if (stop > max / 3) cut.take(stop) else cut).trim() + " …"
    }

    // ---- answer composition ----------------------------------------------

    /** Searches [corpus] plus this window's live sections, then composes the
     *  best guide section as an excerpt, a matching section about this
     *  computer beneath it, their citations, and up to four actions. */
    fun answer(question: String, corpus: List<DocSection>, found: Found): AskAnswer {
        // A blank question gets fixed example prompts and the welcome action instead of a search.
        if (question.isBlank()) return AskAnswer(
            "Ask about anything in this window: \"how do I add a staff machine?\", \"what is a recipe?\", \"run /machine\".",
            emptyList(), listOf(AskAction.ShowWelcome), emptyList(),
        )
        val live = Corpus.live(found)
        // Live sections are searched together with the docs, so they compete in the same idf and
        // average length.
        val hits = search(corpus + live, question, 4).map { it.first }
        val acts = actions(question, found)
        if (hits.isEmpty()) {
            val text = if (corpus.isEmpty())
                "This build has no docs bundled, so I can't look that up. docs/onboarding.md in the repo has the guide."
            else
                "I couldn't find that in Dorvavio Home's docs. Try words such as staff machine, recipe, handoff, phone or model."
            // With no other suggestion, offer the welcome guide.
            val firstRun = acts.ifEmpty { listOf(AskAction.ShowWelcome) }
            return AskAnswer(text, emptyList(), firstRun, emptyList())
        }
        // Best non-live section first, falling back to the top hit.
        val topDoc = hits.firstOrNull { it.source != "this computer" } ?: hits.first()
        // A stemmed set is used, to match the heading terms in the fallback below.
        val qTerms = terms(question).toSet()
        // A live section among the hits; otherwise the live section whose
        // heading shares the most (at least two) terms with the question.
        val second = hits.firstOrNull { it.source == "this computer" && it != topDoc }
            ?: live.filter { it.source == "this computer" && it != topDoc }
                .map { it to terms(it.heading).toSet().count { t -> t in qTerms } }
                .filter { it.second >= 2 }
                .maxByOrNull { it.second }?.first
        // Only the top section is shortened; the live section is appended in full.
        val prose = excerpt(topDoc.text) + (second?.let { "\n\n" + it.text } ?: "")
        val cites = listOfNotNull(topDoc.cite, second?.cite)
        return AskAnswer(prose, cites, acts, hits)
    }

    /** The grounded prompt for the opt-in model path: the question plus the
     *  already-found passages, so the model interprets rather than invents.
     *  [home]: which lens's panels the answer may name. */
    fun prompt(question: String, passages: List<DocSection>, home: Boolean): String = buildString {
        val mode = if (home) "their Home (the computer that runs Chief)" else "a staff machine (a helper)"
        append("You answer questions about the Dorvavio Home Mac app for its owner, on $mode.\n")
        append("Answer only from the excerpts below. If they don't say, answer that the docs don't cover it and name the closest panel.\n")
        append("Write 2 to 5 short sentences in plain words, no headings or tables. Give steps as a short numbered list when the question is \"how do I\".\n")
        append("Name the panel to open, exactly as written in the excerpts.\n\n")
        // Passages are numbered from 1 so the model's bracketed references match the order given.
        passages.forEachIndexed { i, s ->
            append("[${i + 1}] ${s.cite}\n")
            // Each passage is capped at 1,500 characters.
            append(s.text.take(1_500)).append("\n\n")
        }
        append("Question: ").append(question.trim()).append('\n')
    }
}
