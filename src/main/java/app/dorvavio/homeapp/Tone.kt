/*
 * Declares six fixed Tone values, NONE through AWAY, carrying no data.
 */
package app.dorvavio.homeapp

enum class Tone { NONE, OK, BUSY, WARN, BAD, AWAY }
