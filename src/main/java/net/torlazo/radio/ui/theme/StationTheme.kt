/*
 * Per-station color set, with derived translucent tints computed from the accent or from white on
 * each read.
 */
package net.torlazo.radio.ui.theme

import androidx.compose.ui.graphics.Color

data class StationTheme(
    val accent: Color,
    val accent2: Color,
    val accent3: Color,
    val page: Color,
    val panel: Color,
    val paletteIndex: Int,
) {
    /**
     * Declared in the body, so these fixed text colors take no part in equals, hashCode or copy.
     */
    val textMain: Color = Color(0xFFF7F8FB)
    val textMuted: Color = Color(0xADF7F8FB)
    val accentGlow: Color
        get() = accent.copy(alpha = 0.34f)
    val glass: Color
        get() = Color.White.copy(alpha = 0.08f)
    val border: Color
        get() = Color.White.copy(alpha = 0.12f)
}
