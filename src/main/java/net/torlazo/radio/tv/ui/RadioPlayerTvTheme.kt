/*
 * Sets up the TV look: a dark Material 3 color scheme built from the app's shared radio colors and
 * a type scale sized for viewing at a distance. RadioPlayerTvTheme applies both to its content,
 * and a fixed overscan inset is exported next to them.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.torlazo.radio.ui.theme.RadioAccentAmber
import net.torlazo.radio.ui.theme.RadioAccentBlue
import net.torlazo.radio.ui.theme.RadioAccentCyan
import net.torlazo.radio.ui.theme.RadioBackground
import net.torlazo.radio.ui.theme.RadioBorderStrong
import net.torlazo.radio.ui.theme.RadioDanger
import net.torlazo.radio.ui.theme.RadioOnDark
import net.torlazo.radio.ui.theme.RadioPanel
import net.torlazo.radio.ui.theme.RadioSurfaceVariant
import net.torlazo.radio.ui.theme.RadioTextMuted

/**
 * darkColorScheme keeps the Material 3 dark defaults for every role not set here. The on-colors
 * for the primary, secondary, tertiary and error roles are literal colors rather than shared theme
 * constants.
 */
private val TvColorScheme = darkColorScheme(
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

/**
 * Styles not listed keep the Material 3 defaults. Each line height is set explicitly, 4 to 8 sp
 * above the font size, such as bodyLarge at 18 sp on 26 sp lines.
 */
private val TvTypography = Typography(
    displaySmall = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, lineHeight = 46.sp),
    headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 32.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 28.sp),
    titleMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, lineHeight = 24.sp),
    bodyLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 26.sp),
    bodyMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default, lineHeight = 22.sp),
    labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, lineHeight = 20.sp),
)

/**
 * Public value that other composables can read; the theme itself does not apply it.
 */
val TvOverscan = 32.dp

@Composable
fun RadioPlayerTvTheme(content: @Composable () -> Unit) {
    // Composables inside content read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = TvColorScheme,
        typography = TvTypography,
        content = content,
    )
}
