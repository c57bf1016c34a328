/*
 * Text helpers for station display: name initials and a two-line frequency label.
 */
package de.calsatra

import java.util.Locale

/**
 * Takes the first code point of at most two words, so "radio eins" gives "RE" and surrogate-pair
 * characters stay whole.
 */
fun stationInitials(name: String): String =
    name.split(Regex("\\s+")).filter(String::isNotEmpty).take(2)
        .joinToString(separator = "") { String(Character.toChars(it.codePointAt(0))) }
        .uppercase(Locale.ROOT)

/**
 * Splits a frequency label at its first dot into two lines.
 */
internal fun splitFrequencyFallback(fallback: String): String {
    val clean = fallback.trim()
    if (clean.isBlank() || '.' !in clean) return clean
    val dot = clean.indexOf('.')
    // An empty part before the dot becomes "0", so ".5" gives "0.\n5", and "87." stays "87.".
    val band = clean.substring(0, dot).ifBlank { "0" }
    val number = clean.substring(dot + 1).trim()
    return if (number.isEmpty()) "$band." else "$band.\n$number"
}
