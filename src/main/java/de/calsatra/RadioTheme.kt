/*
 * Holds four user-chosen colors, derives secondary shades from them, and persists them in the
 * "theme" shared preferences. save writes the four ints, and load reads them back with full
 * opacity, using DEFAULT for any missing key. hex and parse convert between color ints and
 * six-digit hex strings.
 */
package de.calsatra

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import java.util.Locale

data class RadioTheme(
    val background: Int = Color.rgb(17, 19, 22),
    val surface: Int = Color.rgb(25, 28, 32),
    val text: Int = Color.rgb(245, 242, 236),
    val accent: Int = Color.rgb(255, 82, 82),
) {
    /**
     * With the default surface and text, a fixed shade is used; otherwise the surface is blended
     * 8% toward the text color.
     */
    val raised: Int
        get() = if (surface == DEFAULT.surface && text == DEFAULT.text) {
            Color.rgb(35, 39, 44)
        } else {
            ColorUtils.blendARGB(surface, text, 0.08f)
        }

    val muted: Int
        get() = if (surface == DEFAULT.surface && text == DEFAULT.text) {
            Color.rgb(155, 160, 168)
        } else {
            ColorUtils.blendARGB(surface, text, 0.65f)
        }

    /**
     * Custom colors tint the surface 18% toward the accent.
     */
    val selected: Int
        get() = if (surface == DEFAULT.surface && accent == DEFAULT.accent) {
            Color.rgb(64, 30, 30)
        } else {
            ColorUtils.blendARGB(surface, accent, 0.18f)
        }

    /**
     * If the accent's luminance is above 0.4, black is used on it; otherwise white.
     */
    val onAccent: Int
        get() = if (ColorUtils.calculateLuminance(accent) > 0.4) Color.BLACK else Color.WHITE

    val lightBackground: Boolean
        get() = ColorUtils.calculateLuminance(background) > 0.5

    fun save(context: Context) {
        val preferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE)
        preferences.edit()
            .putInt("background", background)
            .putInt("surface", surface)
            .putInt("text", text)
            .putInt("accent", accent)
            .apply()
    }

    companion object {
        val DEFAULT = RadioTheme()

        fun load(context: Context): RadioTheme {
            val preferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE)
            return RadioTheme(
                background = preferences.loadColor("background", DEFAULT.background),
                surface = preferences.loadColor("surface", DEFAULT.surface),
                text = preferences.loadColor("text", DEFAULT.text),
                accent = preferences.loadColor("accent", DEFAULT.accent),
            )
        }

        /**
         * The OR sets the alpha byte to FF, so every loaded color is opaque even if the stored
         * value had a lower alpha.
         */
        private fun SharedPreferences.loadColor(key: String, fallback: Int): Int =
            getInt(key, fallback) or 0xFF000000.toInt()

        /**
         * Alpha is masked off, so 0xFFFF5252 gives "#FF5252".
         */
        fun hex(color: Int): String = String.format(Locale.ROOT, "#%06X", 0xFFFFFF and color)

        fun parse(value: String): Int? {
            val clean = value.trim().removePrefix("#")
            // Exactly six hex digits are accepted, after trimming and an optional "#". For
            // example, " #ff5252" gives the opaque 0xFFFF5252, while "FFF" or "#FF52520" give
            // null.
            return if (clean.matches(Regex("[0-9a-fA-F]{6}"))) clean.toLong(16).toInt() or 0xFF000000.toInt() else null
        }
    }
}
