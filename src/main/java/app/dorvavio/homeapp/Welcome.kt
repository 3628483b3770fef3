package app.dorvavio.homeapp

import app.dorvavio.home.Facts
import java.io.File

/**
 * What this computer looks like to Chief of Staff, spelled out in plain
 * language:
 *  - [scanRepos] finds the git checkouts a handoff could run in,
 *  - [list]/[found] turn the discovered facts into the foundation lines,
 *  - [cards]/[tries] write the guided tour new users see.
 */
object Welcome {

  /** Where repos usually live; relative to the home folder. */
  val REPO_HOMES = listOf(
    "CLOUD/github", "github", "GitHub", "Developer", "dev", "src", "code",
    "projects", "Projects", "repos", "workspace",
  )

  const val KEY_CLAUDE = "claude"
  const val KEY_HANDOFF = "handoff"

  /**
   * Scan for repos: the optional extra folder plus the usual homes, each
   * checked one level deep for `.git`. `path` comes back in `~/...` form.
   */
  fun scanRepos(home: File, extra: File? = null): List<RepoFolder> {
    // The extra folder goes first, so when it duplicates a usual home, distinctBy keeps it in the
    // extra position.
    val candidates = (listOfNotNull(extra) + REPO_HOMES.map { File(home, it) })
      .filter { it.isDirectory }
      .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.path) }
    // Folders with no checkouts are dropped entirely, so every RepoFolder has at least one name.
    return candidates.mapNotNull { dir ->
      val names = dir.listFiles { f -> f.isDirectory && File(f, ".git").exists() }
        .orEmpty().map { it.name }.sortedBy { it.lowercase() }
      if (names.isEmpty()) null
      else RepoFolder(tilde(dir.path, home.path), names)
    }
  }

  /**
   * An empty home would make every path start with it and gain a bare "~", hence the guard. This
   * is a plain string prefix test, so with home "/Users/a" the path "/Users/ab/src" also becomes
   * "~b/src".
   */
  fun tilde(path: String, home: String): String =
    if (home.isNotEmpty() && path.startsWith(home)) "~" + path.removePrefix(home) else path

  /** "a, b, c and d" with an "and N more" cap, so long lists stay readable. */
  fun list(items: List<String>, max: Int = 4): String = when {
    // An empty list gives an empty string, so callers that interpolate it get a trailing ": " with
    // nothing after.
    items.isEmpty() -> ""
    items.size == 1 -> items[0]
    // With three items this gives "a, b and c"; no comma comes before "and".
    items.size <= max -> items.dropLast(1).joinToString(", ") + " and " + items.last()
    else -> items.take(max).joinToString(", ") + " and ${items.size - max} more"
  }

  /**
   * The default plural only appends "s": 1.plural("repo") is "1 repo", 3.plural("repo") is "3
   * repos".
   */
  private fun Int.plural(one: String, many: String = "${one}s") = "$this ${if (this == 1) one else many}"

  data class FoundLine(
    val title: String,
    val detail: String,
    /** The setting this line stands for, if any. */
    val key: String? = null,
    /** Whether that setting is already on (drives the lit checkbox). */
    val on: Boolean = true,
  )

  /**
   * The lines listing what Chief found on this computer: the first welcome
   * card, the hardware, what work this computer can do, the repos, the
   * Claude Code sessions, the other machines and the recipes.
   * [handoffOn] and [shareClaude] default to what [f] says.
   */
  fun found(
    f: Found, facts: Facts, tags: Set<String>,
    handoffOn: Boolean = f.handoffOn,
    shareClaude: Boolean = f.shareClaude,
  ): List<FoundLine> = buildList {
    /**
     * cards(f) always returns six cards, so index 0 exists; the first found line reuses the
     * welcome card's text.
     */
    val first = cards(f)
    add(FoundLine(first[0].title, first[0].text))
    val machine = listOfNotNull(
      facts.cpu, facts.ramGb?.let { "$it GB memory" },
    ).joinToString(" · ")
    /**
     * When neither cpu nor memory is known, the hardware line is left out rather than shown blank.
     */
    if (machine.isNotEmpty()) {
      add(FoundLine(machine, "Reported to Chief so heavy work goes to a machine that can take it."))
    }
    facts.xcode?.let { add(FoundLine("Xcode ${it.version()}", "Chief can send iOS and tvOS work here.", "tag:ios", "ios" in tags)) }
    if (facts.androidSdk != null) add(FoundLine("Android SDK", "Chief can send Android work here.", "tag:android", "android" in tags))
    facts.docker?.let { add(FoundLine("Docker ${it.version()}", "Chief can send container builds here.", "tag:docker", "docker" in tags)) }
    /**
     * Only an NVIDIA GPU earns the gpu tag line; other vendors are not listed.
     */
    facts.gpus.firstOrNull { it.vendor == "nvidia" }?.let {
      add(FoundLine(it.model, "Chief can send GPU work here.", "tag:gpu", "gpu" in tags))
    }
    /**
     * On a Home the repo line has no setting and is always lit; on a staff machine it is the
     * handoff switch.
     */
    if (f.repoCount > 0) {
      add(FoundLine(
        "${f.repoCount.plural("repo")} in ${list(f.repoFolders.map { it.path }, 2)}",
        if (f.home) "Each machine tells Chief which repos it has; handoffs run where the repo is."
        else "A handoff from your phone may start Claude Code in one, in a fresh worktree on its own branch. It never pushes.",
        key = if (f.home) null else KEY_HANDOFF,
        on = f.home || handoffOn,
      ))
    }
    val live = f.sessions.count { it.running }
    /**
     * Session sharing is a staff machine setting, so the Home never shows this line.
     */
    if (f.sessions.isNotEmpty() && !f.home) add(FoundLine(
      "${f.sessions.size.plural("Claude Code session")}, $live running",
      "Chief can say what each is doing and pass on your reply. Read-only; keys in transcripts are masked.",
      key = KEY_CLAUDE, on = shareClaude,
    ))
    if (f.machines.isNotEmpty()) add(FoundLine(
      "${f.machines.size.plural("other machine")}: ${list(f.machines.map { it.name }, 5)}",
      "Work goes to whichever is up and able.",
    ))
    if (f.recipes.isNotEmpty()) add(FoundLine(
      "${f.recipes.size.plural("recipe")}: ${list(f.recipes.map { it.ask }, 5)}",
      "Jobs this computer runs when you send the word. Each has its own switch under Recipes.",
    ))
  }

  /**
   * What Chief can do right now, restated as something you can try, with the
   * words to type in any chat that reaches Chief. [recipe] names the recipe
   * that stands behind the suggestion, if any.
   */
  data class Try(
    val title: String,
    val how: String,
    val say: String,
    val then: String,
    val recipe: String? = null,
  )

  fun tries(f: Found): List<Try> {
    /**
     * The first repo name in scan order fills the sample prompts; with no repos "my-project"
     * stands in.
     */
    val repo = f.repoFolders.flatMap { it.names }.firstOrNull() ?: "my-project"
    /**
     * A recipe named "machine" is preferred; otherwise the first recipe; with none, rc is null and
     * the generic /machine text is shown with no recipe attached.
     */
    val rc = f.recipes.firstOrNull { it.name == "machine" } ?: f.recipes.firstOrNull()
    return listOf(
      Try(
        "Ask about a project",
        "In Chief of Staff on your phone, or from a Claude chat:",
        "what changed in $repo today?",
        "Chief reads the repo on a machine that has it and answers with the commits and files it looked at.",
      ),
      Try(
        "Run a recipe",
        "One word runs a job on a machine and sends back the answer:",
        rc?.ask ?: "/machine",
        rc?.let { "${it.title}. Try it now on this computer." }
          ?: "Add the everyday recipes under Recipes, then send the word.",
        recipe = rc?.name,
      ),
      Try(
        "Hand off work",
        "Start Claude Code at home while you're away:",
        "/handoff $repo fix the failing test",
        "It works in a fresh worktree on its own branch and you get a draft pull request when it's done.",
      ),
    )
  }

  /** The welcome tour: one plain-language card per area, each pointing at the panel that handles it. */
  fun cards(f: Found): List<WelcomeCard> {
    // A blank assistant name falls back to "Chief" throughout the cards.
    val name = f.chief.ifBlank { "Chief" }
    val card1 = if (f.home) WelcomeCard(
      "🧭", "This computer is your Home",
      "$name, your assistant, runs here${if (f.model.isNotBlank()) " and thinks with ${f.model}" else ""}. " +
        if (f.connected) "Your phone is paired: talk to $name in the Chief of Staff garden."
        else "Your phone isn't paired yet: the Your phone panel has the code to scan.",
      Panel.PHONE,
    ) else WelcomeCard(
      "💻", "This computer is a staff machine",
      (if (f.connected)
        "It works for $name${f.chiefMachine?.let { " on $it" } ?: ""}: Chief sends it recipes and handoffs and reads what it reports, read-only."
      else
        "It isn't connected to a Home yet. The Your Home panel has the code to paste on your Home, under Helpers."),
      Panel.YOUR_HOME,
    )

    // Only the state "up" counts as available; any other state is treated as away.
    val up = f.machines.filter { it.state == "up" }
    val card2 = WelcomeCard(
      "🖥️", "Staff machines",
      when {
        // The Home with no other machines is its own staff machine, so this case is checked before
        // the plain empty case.
        f.machines.isEmpty() && f.home ->
          "Only this computer so far: it is its own staff machine, so recipes already work. Add a laptop or a GPU box from the Helpers panel."
        f.machines.isEmpty() -> "Chief hasn't told this computer about any other staff yet."
        else -> "${f.machines.size.plural("other machine")}: ${list(f.machines.map { "${it.name} ${it.dot}" }, 6)}. " +
          (if (up.isEmpty()) "None is up right now, so work waits."
           else "Work goes to the ones that are up (🟢); away ones (⚪) are skipped.")
      },
      if (f.home) Panel.HELPERS else Panel.YOUR_HOME,
    )

    val card3 = WelcomeCard(
      "📦", "Your repos",
      when {
        // The zero case must come first; the other branches assume at least one repo folder to
        // list.
        f.repoCount == 0 ->
          "No git checkouts in the usual folders (~/CLOUD/github, ~/Developer, ~/src…). A handoff can still use a repo you name."
        f.home -> "These are your ${f.repoCount.plural("repo")} on this computer (${list(f.repoFolders.map { "${it.names.size} in ${it.path}" }, 3)}). Handoffs run on a staff machine that has the repo, and each machine reports its repos to Chief."
        // A staff machine only mentions handoff scope when handoffs are on and at least one repo
        // is allowed; otherwise it falls to the "off" text.
        f.handoffOn && f.handoffRepos > 0 -> "These are your ${f.repoCount.plural("repo")} (${list(f.repoFolders.map { "${it.names.size} in ${it.path}" }, 3)}). A handoff may work in ${f.handoffRepos} of them, in a fresh worktree on its own branch."
        else -> "These are your ${f.repoCount.plural("repo")} (${list(f.repoFolders.map { "${it.names.size} in ${it.path}" }, 3)}). Handoffs are off here: switch them on in Developer handoff and a brief from your phone starts Claude Code in one of them."
      },
      if (f.home) null else Panel.HANDOFF,
    )

    val running = f.sessions.filter { it.running }
    // "busy" is one state among the running sessions; the count is shown only when above zero.
    val busy = running.count { it.state == "busy" }
    // Sessions that are not running are counted as ended today; for example, 5 sessions with 2
    // running gives "3 more ended today".
    val ended = f.sessions.size - running.size
    val card4 = WelcomeCard(
      "🧑‍💻", "Claude Code sessions",
      if (f.sessions.isEmpty())
        "No Claude Code sessions on this computer today." +
          (if (f.home) "" else " When you start one, Chief can tell you what it is doing.")
      else {
        "${running.size.plural("session")} running now${if (busy > 0) ", $busy busy" else ""}${if (running.isNotEmpty()) " (${list(running.map { "${it.name}: ${it.state}" }, 3)})" else ""}" +
          (if (ended > 0) ", $ended more ended today" else "") + ". " +
          (if (f.home) "Chief lists the ones on your staff machines with /claude."
           else if (f.shareClaude) "Chief can see them, read-only: /claude in Chief of Staff, and /reply when one waits for you."
           else "Chief can't see them: switch on sharing in the Claude Code panel.")
      },
      if (f.home) null else Panel.CLAUDE,
    )

    val card5 = WelcomeCard(
      "🧾", "Recipes",
      if (f.recipes.isEmpty())
        "No recipes here yet. A recipe is a job this computer runs when you send a word, such as /machine. The Recipes panel adds the everyday set in one click."
      else "${f.recipes.size.plural("recipe")} here: ${list(f.recipes.map { "${it.ask} (${it.title})" }, 3)}. Send the word in Chief of Staff, or press Run now in the panel.",
      Panel.RECIPES,
    )

    val card6 = WelcomeCard(
      "❓", "Ask when you're stuck",
      "The Ask box at the top of the window (⌘K) answers questions about the app from its own docs, such as \"how do I add a staff machine?\", and offers to open the panel or run the recipe.",
      Panel.ASK,
    )
    // The order here is the tour order, and found() reads the first card as the welcome line.
    return listOf(card1, card2, card3, card4, card5, card6)
  }

  /** "Xcode 26.2.1" → "26.2" (display only; the facts keep the full string). */
  private fun String.version(): String =
    split('.').take(2).joinToString(".")
}
