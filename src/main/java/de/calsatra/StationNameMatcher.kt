/*
 * Decides whether a received station name is a real name, and matches it against a list of station
 * logos. normalize applies NFKD, lowercases and keeps only letters and digits, so accents, case,
 * spaces and punctuation never affect a comparison. isKnown gates both choose and queries, and
 * choose also needs a valid country code.
 */
package de.calsatra

import java.text.Normalizer
import java.util.Locale

object StationNameMatcher {
    /**
     * Entries are compared with normalized names, so they are lowercase with no spaces.
     */
    private val unknownNames = setOf(
        "unknown", "unknownstation", "unbekannt", "unbekanntersender", "na", "none", "null",
        "nords", "nops", "nosignal", "nostation", "notavailable", "radio", "station", "fm", "am", "rds",
    )

    fun normalize(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFKD)
            .lowercase(Locale.ROOT)
            .filter(Char::isLetterOrDigit)

    // Accepts only two-letter ASCII country codes.
    fun country(code: String): String? = code.trim().uppercase(Locale.ROOT).takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }

    fun isKnown(name: String): Boolean {
        if (name.length > 128) return false
        val value = normalize(name)
        // Rejects placeholder names and bare frequencies such as "fm1043" or "98mhz".
        return value.length >= 2 && value.any(Char::isLetter) && value !in unknownNames &&
            !Regex("(?:fm|am)?[0-9]+(?:mhz|khz|fm|am)?").matches(value)
    }

    fun choose(name: String, countryCode: String, stations: List<StationLogo>): StationLogo? {
        if (!isKnown(name)) return null
        val targetCountry = country(countryCode) ?: return null
        val normalized = normalize(name)
        val inCountry = stations.filter { country(it.countryCode) == targetCountry }
        val exact = inCountry.filter { normalize(it.name) == normalized }
        // Station names that are a proper prefix of the given name, ending at a word boundary.
        val prefix = inCountry.filter { station ->
            val candidate = normalize(station.name)
            // Name "Radio 1 Rock" normalizes to "radio1rock"; station "Radio 1" ("radio1")
            // qualifies because the next character 'r' is a letter.
            candidate.length >= 3 && normalized.startsWith(candidate) && normalized.length > candidate.length && normalized[candidate.length].isLetter()
        }
        val best = prefix.maxOfOrNull { normalize(it.name).length }
        // Exact matches win; otherwise only the longest prefix matches are kept.
        val candidates = exact.ifEmpty { prefix.filter { normalize(it.name).length == best } }
            .distinctBy { it.stationId to it.url }
        // Null when nothing matches, when distinct stations tie, or when the single match has a
        // blank id or URL.
        return candidates.singleOrNull()?.takeIf { it.stationId.isNotBlank() && it.url.isNotBlank() }
    }

    fun queries(name: String): List<String> {
        val normalized = normalize(name)
        // Letters followed by digits at the start, e.g. "SWR3 Pop" gives "swr3".
        val letters = Regex("^[a-z]{2,}\\d+").find(normalized)?.value
        // Adds a space between the letters and digits, so "swr3" becomes "swr 3".
        val expanded = letters?.replace(Regex("(?<=\\D)(?=\\d)"), " ")
        // Word prefixes come longest first: "SWR3 Pop Hits" adds "SWR3 Pop", then "SWR3".
        return (listOf(name.trim()) + listOfNotNull(letters?.takeIf { it != normalized }, expanded) +
            (name.trim().split(Regex("\\s+")).let { parts -> List(parts.size - 1) { parts.take(it + 1).joinToString(" ") }.reversed() }))
            .filter { isKnown(it) && normalize(it).length >= 3 }
            .distinct()
            .take(4)
    }
}
