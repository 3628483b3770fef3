package app.dorvavio.homeapp

/** A headline: its text, the line under it, and its tone. */
data class Headline(val text: String, val sub: String, val tone: Tone)
