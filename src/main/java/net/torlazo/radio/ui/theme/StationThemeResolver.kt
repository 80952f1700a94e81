/*
 * Turns a station's id and name into a colour theme. The two strings are joined into a key, hashed
 * to a stable non-negative number and reduced modulo the palette count to pick one of twelve hex
 * palettes, which parseColor turns into Compose colours. resolve lets an explicit hint override
 * that palette field by field. The object holds no mutable state, so the same id and name always
 * map to the same palette.
 */
package net.torlazo.radio.ui.theme

import androidx.compose.ui.graphics.Color
import net.torlazo.radio.data.model.StationThemeHint

object StationThemeResolver {
    /**
     * Declared before DEFAULT because object properties initialise in order and DEFAULT reads
     * element 0.
     */
    val FALLBACK_PALETTES = listOf(
        StationThemePaletteSpec("#4DD7C8", "#FFB45C", "#8FB3FF", "#171B22", "#111821"),
        StationThemePaletteSpec("#FF7AA8", "#FFD166", "#8FB3FF", "#22151D", "#1B131A"),
        StationThemePaletteSpec("#7CE38B", "#53C7FF", "#F0C86A", "#132018", "#101A16"),
        StationThemePaletteSpec("#B28CFF", "#6EE7D8", "#FF9F6E", "#19162A", "#141221"),
        StationThemePaletteSpec("#FF9F43", "#4DD7C8", "#FECA57", "#241912", "#1C1510"),
        StationThemePaletteSpec("#6ECBFF", "#B28CFF", "#FF7AA8", "#111A25", "#101720"),
        StationThemePaletteSpec("#F7D36B", "#FF7A7A", "#6EE7D8", "#211B10", "#1A160E"),
        StationThemePaletteSpec("#9CFF6E", "#FF8BD1", "#78A7FF", "#14200F", "#111A0E"),
        StationThemePaletteSpec("#FF6F61", "#FFD166", "#80ED99", "#241513", "#1C1110"),
        StationThemePaletteSpec("#64DFDF", "#C77DFF", "#F6BD60", "#101F22", "#0E191C"),
        StationThemePaletteSpec("#A3CEF1", "#F28482", "#F6BD60", "#121B24", "#101720"),
        StationThemePaletteSpec("#D0F4DE", "#FF99C8", "#A9DEF9", "#10201A", "#0E1815")
    )

    /**
     * fromSpec's literal fallbacks equal palette 0's strings, so DEFAULT comes out the same
     * whether or not parsing succeeds.
     */
    val DEFAULT: StationTheme = fromSpec(FALLBACK_PALETTES[0], 0)

    /**
     * Nulls become empty strings, so (null, null) yields ":" and id "x" with no name yields "x:".
     */
    fun themeKey(stationId: String?, stationName: String?): String {
        return "${stationId.orEmpty()}:${stationName.orEmpty()}"
    }

    /**
     * Computes hash*31 + char code for each character in wrapping Int arithmetic, so ":" hashes to
     * 58. abs of Int.MIN_VALUE stays negative, so that one case maps to 2^31 to keep the result
     * non-negative.
     */
    fun hashThemeKey(key: String): Long {
        var hash = 0
        for (char in key) {
            hash = (hash shl 5) - hash + char.code
        }
        return if (hash == Int.MIN_VALUE) 2147483648L else kotlin.math.abs(hash).toLong()
    }

    fun paletteIndex(stationId: String?, stationName: String?): Int {
        val size = FALLBACK_PALETTES.size
        // Guards the modulo below against division by zero.
        if (size == 0) return 0
        // A non-negative hash keeps the index in 0 until size; for (null, null), 58 % 12 gives 10.
        return (hashThemeKey(themeKey(stationId, stationName)) % size).toInt()
    }

    fun resolve(
        stationId: String?,
        stationName: String?,
        explicit: StationThemeHint? = null,
    ): StationTheme {
        val index = paletteIndex(stationId, stationName)
        val fallback = FALLBACK_PALETTES[index]
        // Each field prefers the explicit hint, then its alias (primary, secondary, background),
        // then the hashed palette, then DEFAULT. paletteIndex records the hashed palette
        // even when every colour comes from the hint.
        return StationTheme(
            accent = parseColor(explicit?.accent) ?: parseColor(explicit?.primary) ?: parseColor(fallback.accent) ?: DEFAULT.accent,
            accent2 = parseColor(explicit?.accent2) ?: parseColor(explicit?.secondary) ?: parseColor(fallback.accent2) ?: DEFAULT.accent2,
            accent3 = parseColor(explicit?.accent3) ?: parseColor(fallback.accent3) ?: DEFAULT.accent3,
            page = parseColor(explicit?.page) ?: parseColor(explicit?.background) ?: parseColor(fallback.page) ?: DEFAULT.page,
            panel = parseColor(explicit?.panel) ?: parseColor(fallback.panel) ?: DEFAULT.panel,
            paletteIndex = index
        )
    }

    fun fromSpec(spec: StationThemePaletteSpec, paletteIndex: Int): StationTheme {
        return StationTheme(
            accent = parseColor(spec.accent) ?: Color(0xFF4DD7C8),
            accent2 = parseColor(spec.accent2) ?: Color(0xFFFFB45C),
            accent3 = parseColor(spec.accent3) ?: Color(0xFF8FB3FF),
            page = parseColor(spec.page) ?: Color(0xFF171B22),
            panel = parseColor(spec.panel) ?: Color(0xFF111821),
            paletteIndex = paletteIndex
        )
    }

    /**
     * Strips an optional 0x (either case of x) and then an optional #, then accepts only 3, 6 or 8
     * hex digits; null, blank or any other form gives null.
     */
    fun parseColor(raw: String?): Color? {
        if (raw == null || raw.isBlank()) return null
        var value = raw.trim()
        if (value.startsWith("0x", ignoreCase = true)) value = value.substring(2)
        if (value.startsWith("#")) value = value.substring(1)
        // Multiplying each short digit by 17 repeats it, so "F80" becomes 0xFFFF8800.
        if (value.length == 3 && value.all { it.isHex() }) {
            val r = value[0].digitToInt(16)
            val g = value[1].digitToInt(16)
            val b = value[2].digitToInt(16)
            return Color(0xFF000000 or (((r * 17) shl 16) or ((g * 17) shl 8) or (b * 17)).toLong())
        }
        // Six digits are RGB, and full alpha is added.
        if (value.length == 6 && value.all { it.isHex() }) {
            val packed = value.toLongOrNull(16) ?: return null
            return Color(0xFF000000 or packed)
        }
        // Eight digits are used as given, with alpha first.
        if (value.length == 8 && value.all { it.isHex() }) {
            val packed = value.toLongOrNull(16) ?: return null
            return Color(packed)
        }
        return null
    }

    private fun Char.isHex(): Boolean {
        return this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
    }
}
