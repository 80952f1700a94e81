/*
 * Wraps content in Material 3 with one fixed dark colour scheme built from the app's radio colour
 * constants, plus the shared Typography. The shown code offers no light scheme or dynamic colour.
 */
package net.torlazo.radio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * onPrimary, onSecondary, onTertiary and onError are local literals, and every other role comes
 * from the shared colour constants.
 */
private val DarkColorScheme = darkColorScheme(
    primary = RadioAccentCyan,
    onPrimary = Color(0xFF003730),
    secondary = RadioAccentBlue,
    onSecondary = Color(0xFF0B1C3A),
    tertiary = RadioAccentAmber,
    onTertiary = Color(0xFF3B2F00),
    background = RadioBackground,
    onBackground = RadioOnDark,
    surface = RadioPanel,
    onSurface = RadioOnDark,
    surfaceVariant = RadioSurfaceVariant,
    onSurfaceVariant = RadioTextMuted,
    error = RadioDanger,
    onError = Color(0xFF3B0010),
    outline = RadioBorderStrong,
)

@Composable
fun RadioPlayerTheme(
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content,
    )
}
