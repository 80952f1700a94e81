/*
 * Draws a decorative audio visualizer: a row of bars centred on the canvas's horizontal midline,
 * with a radial glow behind the left edge. The composable chooses the band levels. It uses the
 * live frame normally, a shared "breathing" level that pulses while buffering, or a fixed level
 * while buffering when system animations are off. It also adjusts the two theme accents so they
 * stay visible. drawBars then lays out, colours and draws the bars from those levels.
 */
package net.torlazo.radio.ui.components

import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.VisualizerFrame

/**
 * Fraction of the half-height that every bar keeps even at level 0, so silent bands still show a
 * small stub.
 */
private const val IDLE_BASELINE_FRACTION = 0.08f

private const val BREATHING_PERIOD_MS = 1500
private const val BREATHING_AMPLITUDE = 0.10f
private const val BREATHING_BASE = 0.08f
/**
 * Constant bar level used while buffering when the system animator duration scale is 0.
 */
private const val BREATHING_STATIC_LEVEL = 0.12f

@Composable
fun AudioVisualizerBars(
    frame: VisualizerFrame,
    buffering: Boolean,
    theme: StationTheme,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Motion counts as reduced only when the animator scale reads exactly 0. A failed read falls
    // back to animating. The result is cached per context, so later settings changes are not
    // picked up.
    val reduceMotion = remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }

    // The infinite transition exists only in this branch. Its phase runs 0 to 1 and back, each leg
    // taking BREATHING_PERIOD_MS with easing.
    val breathingPhase = if (buffering && !reduceMotion) {
        val infinite = rememberInfiniteTransition(label = "visualizer_breathing")
        infinite.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(BREATHING_PERIOD_MS, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "visualizer_breathing_phase",
        ).value
    } else {
        0f
    }

    val bands = if (buffering && reduceMotion) {
        remember { List(32) { BREATHING_STATIC_LEVEL } }
    } else if (buffering) {
        remember(breathingPhase) {
            // Every bar gets the same level: phase 0 gives 0.08 and phase 1 gives 0.18.
            val level = BREATHING_BASE + breathingPhase * BREATHING_AMPLITUDE
            List(32) { level }
        }
    } else {
        frame.bands
    }
    val startColor = remember(theme.accent) { visualizerSafe(theme.accent) }
    val endColor = remember(theme.accent2) { visualizerSafe(theme.accent2) }
    // The glow reuses the same adjusted second accent as the right end of the gradient.
    val bassGlowColor = remember(theme.accent2) { visualizerSafe(theme.accent2) }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clearAndSetSemantics { },
    ) {
        drawBars(bands, startColor, endColor, bassGlowColor)
    }
}

private fun DrawScope.drawBars(bands: List<Float>, startColor: Color, endColor: Color, bassGlowColor: Color) {
    val barCount = bands.size
    if (barCount == 0) return
    val gapFraction = 0.30f
    val totalGap = size.width * gapFraction
    // Gaps take 30% of the width, shared among barCount - 1 spaces. For width 320 with 32 bars,
    // totalGap is 96, barWidth is 7 and gap is about 3.1.
    val barWidth = ((size.width - totalGap) / barCount).coerceAtLeast(1f)
    val gap = if (barCount > 1) totalGap / (barCount - 1) else 0f
    val centerY = size.height / 2f
    val maxHalf = size.height / 2f
    val cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)

    // Outer glow from bass (left edge of the mid-line)
    val bassWindow = (barCount / 5).coerceAtLeast(1)
    var bassLevelSum = 0f
    for (i in 0 until bassWindow) {
        bassLevelSum += bands[i].coerceIn(0f, 1f)
    }
    // The bass average covers the first fifth of the bands, with at least one band. For 32 bands
    // this window is 6.
    val bassLevel = bassLevelSum / bassWindow
    // The glow is drawn only when the bass average exceeds 0.05. Its alpha scales with that
    // average up to 0.32, and it fades to transparent at about 1.1 window-widths from a centre 35%
    // into the window.
    if (bassLevel > 0.05f) {
        val glowCenter = Offset(bassWindow * (barWidth + gap) * 0.35f, centerY)
        val glowRadius = bassWindow * (barWidth + gap) * 1.1f
        val glowAlpha = (bassLevel * 0.32f).coerceIn(0f, 0.32f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    bassGlowColor.copy(alpha = glowAlpha),
                    bassGlowColor.copy(alpha = 0f),
                ),
                center = glowCenter,
                radius = glowRadius,
            ),
            radius = glowRadius,
            center = glowCenter,
        )
    }

    for (i in 0 until barCount) {
        val level = bands[i].coerceIn(0f, 1f)
        // The level is mapped onto the range from the baseline to the full half-height. Level 0
        // gives 0.08 of maxHalf, 0.5 gives 0.54, and 1 gives the full half.
        val half = ((IDLE_BASELINE_FRACTION + level * (1f - IDLE_BASELINE_FRACTION)) * maxHalf).coerceAtMost(maxHalf)
        val x = i * (barWidth + gap)
        // t goes from 0 on the first bar to 1 on the last, blending start to end colour from left
        // to right.
        val t = if (barCount > 1) i.toFloat() / (barCount - 1) else 0f
        val color = lerp(startColor, endColor, t)
        drawRoundRect(
            color = color,
            topLeft = Offset(x, centerY - half),
            size = Size(barWidth, half * 2f),
            cornerRadius = cornerRadius,
        )
    }
}

private fun visualizerSafe(color: Color): Color {
    // Very dark colours are moved 35% toward white. Very light ones are moved 25% toward a fixed
    // colour. All others pass through unchanged.
    val l = color.luminance()
    return when {
        l < 0.12f -> lerp(color, Color.White, 0.35f)
        l > 0.92f -> lerp(color, Color(0xFF9AA0A6), 0.25f)
        else -> color
    }
}
