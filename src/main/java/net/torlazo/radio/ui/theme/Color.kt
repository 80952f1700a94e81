/*
 * Shared app colors, written as Compose ARGB literals in which the first hex byte is alpha.
 * Several values reuse another color's RGB at a lower alpha, and some names are plain aliases of
 * others.
 */
package net.torlazo.radio.ui.theme

import androidx.compose.ui.graphics.Color

val RadioBackground = Color(0xFF111318)
val RadioBackgroundDeep = Color(0xFF101218)
val RadioPanel = Color(0xFF10141B)
val RadioPanelElevated = Color(0xD1161B22)
val RadioSurface = Color(0xFF171A21)
val RadioSurfaceVariant = Color(0xFF22262F)

/**
 * Glass and border tints are white at low alpha. RadioGlassStrong and RadioBorder hold the same
 * value.
 */
val RadioGlass = Color(0x14FFFFFF)
val RadioGlassStrong = Color(0x1FFFFFFF)
val RadioBorder = Color(0x1FFFFFFF)
val RadioBorderStrong = Color(0x33FFFFFF)

val RadioTextMain = Color(0xFFF7F8FB)
/**
 * RadioTextMuted and RadioTextSoft keep RadioTextMain's RGB and lower only the alpha byte.
 */
val RadioTextMuted = Color(0xADF7F8FB)
val RadioTextSoft = Color(0x80F7F8FB)
val RadioOnDark = RadioTextMain

val RadioAccentCyan = Color(0xFF4DD7C8)
val RadioAccentAmber = Color(0xFFFFB45C)
val RadioAccentBlue = Color(0xFF8FB3FF)
/**
 * Same RGB as RadioAccentCyan at a lower alpha.
 */
val RadioAccentGlow = Color(0x574DD7C8)
val RadioDanger = Color(0xFFFF7087)
val RadioSuccess = Color(0xFF84F2A8)

val RadioBlue80 = RadioAccentBlue
val RadioSlate80 = Color(0xFFCBD5E1)
val RadioAmber80 = RadioAccentAmber

val RadioBlue40 = Color(0xFF5CA8FF)
val RadioSlate40 = Color(0xFF7C8FA6)
val RadioAmber40 = Color(0xFFF2B544)

/**
 * Translucent versions of the accent colors, and the pink one reuses RadioDanger's RGB.
 */
val RadioGradientCyan = Color(0x474DD7C8)
val RadioGradientAmber = Color(0x38FFB45C)
val RadioGradientBlue = Color(0x288FB3FF)
val RadioGradientPink = Color(0x22FF7087)
