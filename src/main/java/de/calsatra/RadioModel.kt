/*
 * Cleans RDS text for display and builds "band id:frequency" station keys. sanitizeRdsText
 * replaces NUL, repairs double-decoded UTF-8 through fixRdsMojibake, normalizes to NFC, strips
 * invisible and control code points, collapses whitespace and cuts to a code-point limit. Station
 * names and radio text use it with fixed limits.
 */
package de.calsatra

import java.nio.CharBuffer
import java.nio.charset.Charset
import java.text.Normalizer

fun stationKey(band: RadioBand, frequencyKhz: Int): String = "${band.id}:$frequencyKhz"

/**
 * Korrigiert typische UTF-8-als-ISO-8859/Windows-1252-Missverständnisse im RDS-Text.
 * Bereits echte UTF-8-Umlaute bleiben erhalten.
 */
fun fixRdsMojibake(value: String): String {
    // Returns unchanged when no Windows-1252 punctuation or U+0080–U+00FF character appears, since
    // only these can come from mis-decoding.
    if (value.none { it in "€‚ƒ„…†‡ˆ‰Š‹ŒŽ‘’“”•–—˜™š›œžŸ" || it.code in 0x80..0xFF }) return value
    var current = value
    // Two passes undo text that was mis-decoded twice, and a pass where neither charset helps
    // stops early.
    repeat(2) {
        val candidate = tryMojibakeCharset(current, Charsets.ISO_8859_1)
            ?: tryMojibakeCharset(current, Charset.forName("windows-1252"))
            ?: return current
        current = candidate
    }
    return current
}

private fun tryMojibakeCharset(value: String, charset: Charset): String? = try {
    // The encoder reports a character the charset lacks, so none silently becomes '?'.
    val bytes = charset.newEncoder().encode(CharBuffer.wrap(value))
    // Reads only up to limit, because the encoder's backing array can be longer than its content.
    val fixed = String(bytes.array(), 0, bytes.limit(), Charsets.UTF_8)
    val rawBefore = value.count { it.code in 0x80..0xFF }
    val rawAfter = fixed.count { it.code in 0x80..0xFF }
    // Keeps the result only if decoding hit no invalid sequence and fewer U+0080–U+00FF characters
    // remain: "Ã¤" has two, re-encodes to bytes C3 A4 and decodes to "ä" with one.
    if (!fixed.contains('\uFFFD') && rawAfter < rawBefore) fixed else null
} catch (_: Exception) {
    null
}

fun sanitizeRdsText(value: String?, maxLength: Int): String {
    if (value.isNullOrEmpty()) return ""
    var result = fixRdsMojibake(value.replace('\u0000', ' '))
    result = try {
        Normalizer.normalize(result, Normalizer.Form.NFC)
    } catch (_: Exception) {
        result
    }
    // Drops BOM, zero-width and bidi control characters as well as control, format, surrogate and private-use code points
    val cleaned = buildString(result.length) {
        var i = 0
        while (i < result.length) {
            val cp = result.codePointAt(i)
            val type = Character.getType(cp)
            val isUnsafe = cp == 0xFEFF ||
                cp in 0x200B..0x200F ||
                cp in 0x202A..0x202E ||
                cp in 0x2066..0x2069 ||
                type == Character.CONTROL.toInt() ||
                type == Character.FORMAT.toInt() ||
                type == Character.SURROGATE.toInt() ||
                type == Character.PRIVATE_USE.toInt()
            if (!isUnsafe) appendCodePoint(cp)
            i += Character.charCount(cp)
        }
    }
    var compact = cleaned.replace(Regex("\\s+"), " ").trim()
    if (compact.isEmpty()) return ""
    var cpCount = 0
    var end = 0
    // Counts code points, not chars, so a surrogate pair counts once: maxLength 3 on "ab😀c" stops
    // at end 4.
    while (end < compact.length && cpCount < maxLength) {
        end += Character.charCount(compact.codePointAt(end))
        cpCount++
    }
    // Trims again because the cut may leave a trailing space.
    if (end < compact.length) compact = compact.substring(0, end).trim()
    return compact
}

fun cleanStationName(value: String?): String = sanitizeRdsText(value, 100)

fun cleanRadioText(value: String?): String = sanitizeRdsText(value, 128)
