package net.torlazo.radio.tv.visualizer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

/** Number of leftmost (bass) bars that get extra emphasis. */
private const val BASS_BARS = 6
private const val BAR_MAX_FRACTION = 0.46f
private const val BASS_EMPHASIS = 1.18f
private const val BASELINE_FRACTION = 0.82f
private const val GAP_FRACTION = 0.26f
private const val SIDE_FRACTION = 0.055f

/**
 * **Neon Spectrum** — bright bottom-pinned spectrum bars over a dim artwork.
 *
 * Artwork is treated as a heavily attenuated backdrop; the bars are a compact neon display
 * graded across the palette accents. Animation drives a preallocated smoothed-height array via
 * ONE `withFrameMillis` loop, which bumps a cheap invalidation counter that the `Canvas` reads.
 * No 3D, rotation, Metal shader, or blur.
 */
@Composable
fun NeonSpectrumRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    artwork: @Composable (maxArtwork: Dp) -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val frame by frameFlow.collectAsStateWithLifecycle()

    val bars = 32
    // Retained state — allocated once per composable instance.
    val smoothed = remember { FloatArray(bars) { 0.03f } }
    var version by remember { mutableIntStateOf(0) } // drives Canvas invalidation without allocation
    var glowLevel by remember { mutableFloatStateOf(0f) }

    LaunchedEffect(reduceMotion, intensity) {
        var lastMillis = 0L
        while (true) {
            withFrameMillis { millis ->
                val dt =
                    if (lastMillis == 0L) {
                        // On the first frame there is no previous timestamp, so one 60 fps frame
                        // (16 ms) is assumed rather than a huge delta from zero.
                        0.016f
                    } else {
                        (millis - lastMillis).coerceIn(1L, 64L) / 1000f
                    }
                lastMillis = millis
                // Reading the delegated state inside the loop picks up the latest frame on every
                // tick.
                val f = frame
                val valid = f.valid
                // Performance/accessibility tiers supply the global gain and motion speed; the
                // reduced-motion flag hard-caps decorative motion on top of the tier.
                val gain = TvVisualizerIntensity.clampScale(intensity.visualGain)
                val motion =
                    if (reduceMotion) {
                        // Reduced motion caps the tier's motion scale at 1.
                        TvVisualizerIntensity.clampScale(intensity.motionScale).coerceAtMost(1f)
                    } else {
                        TvVisualizerIntensity.clampScale(intensity.motionScale)
                    }
                for (i in 0 until bars) {
                    // An invalid frame settles every bar at the same 0.03 floor the array starts
                    // with. Spectrum entries past the end of the list read as 0.
                    val raw = if (valid) f.spectrum.getOrElse(i) { 0f } else 0.03f
                    val target = (raw * gain).coerceIn(0f, 1f)
                    // Bars rise faster than they fall (16 vs 6 per second). At dt 0.016 a rising
                    // bar closes 25.6% of the gap per frame and a falling one 9.6%.
                    val rate =
                        if (target >= smoothed[i]) {
                            16f
                        } else {
                            6f
                        } * motion
                    // The blend factor is capped at 1 so a long frame lands on the target instead
                    // of overshooting it.
                    smoothed[i] =
                        (smoothed[i] + (target - smoothed[i]) * (rate * dt).coerceIn(0f, 1f)).coerceIn(0f, 1f)
                }
                // Reduced motion and invalid frames drive the glow target to 0, so the glow fades
                // out.
                val glowTarget = if (valid && !reduceMotion) (f.bass * gain).coerceIn(0f, 1f) else 0f
                glowLevel +=
                    (glowTarget - glowLevel) *
                        (6f * dt).coerceIn(0f, 1f)
                version++
            }
        }
    }

    // Theme colors are loop-invariant — resolve them once outside the draw closure.
    val accent = remember(theme.accent) { theme.accent }
    val accent2 = remember(theme.accent2) { theme.accent2 }
    val edge = remember(theme.accent2) { theme.accent2 }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val minSide = minOf(maxWidth, maxHeight)
        // 1. Artwork backdrop — heavily attenuated under the spectrum.
        Box(
            Modifier
                .align(Alignment.Center)
                .alpha(0.07f)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.TopStart,
        ) {
            // The artwork is sized from the shorter side, using the same fraction as the maximum
            // bar height.
            artwork(minSide * BAR_MAX_FRACTION)
        }

        // 2. Spectrum bars + glow drawn manually on one Canvas.
        Canvas(
            Modifier
                .fillMaxSize()
                .clearAndSetSemantics { },
        ) {
            // Reading the counter registers a state read, so the draw reruns each time the loop
            // increments it.
            version // read-only invalidation trigger; not mutated here
            val w = size.width
            val h = size.height
            // This skips zero or negative sizes, which would otherwise give negative widths and
            // corner radii.
            if (w <= 0f || h <= 0f) return@Canvas
            val sideMargin = w * SIDE_FRACTION
            val usable = w - sideMargin * 2f
            val baselineY = h * BASELINE_FRACTION
            val maxBarHeight = h * BAR_MAX_FRACTION
            val gapTotal = usable * GAP_FRACTION
            // For a 1920 px width the margin is 105.6 and usable width 1708.8. That gives gaps
            // totalling 444.3, bars 39.5 wide and gaps 14.3 wide.
            val barWidth = ((usable - gapTotal) / bars).coerceAtLeast(1f)
            val gapWidth = if (bars > 1) gapTotal / (bars - 1) else 0f
            val corner = CornerRadius(barWidth / 2f)

            // Central bass glow behind the bar origin.
            if (glowLevel > 0.03f) {
                val radius = usable * 0.62f
                val center = Offset(sideMargin + usable * 0.5f, baselineY)
                drawCircle(
                    brush =
                        Brush.radialGradient(
                            colors = listOf(edge.copy(alpha = (glowLevel * 0.22f).coerceIn(0f, 0.22f)), edge.copy(alpha = 0f)),
                            center = center,
                            radius = radius,
                        ),
                    radius = radius,
                    center = center,
                )
            }
            // Clean faint baseline anchor.
            drawRect(
                color = accent.copy(alpha = 0.16f),
                topLeft = Offset(sideMargin, baselineY - 1f),
                size = Size(usable, 2f),
            )

            for (i in 0 until bars) {
                val emphasisScale = if (i < BASS_BARS) BASS_EMPHASIS else 1f
                val level = (smoothed[i] * emphasisScale).coerceIn(0f, 1f)
                // Silent bars keep 4% of the maximum height so they stay visible. Clamping the
                // emphasized level to 1 keeps bass bars within maxBarHeight.
                val barHeight = (maxBarHeight * (0.04f + level * 0.96f)).coerceAtMost(maxBarHeight)
                val x = sideMargin + i * (barWidth + gapWidth)
                // t runs from 0 at the leftmost bar to 1 at the rightmost, grading accent into
                // accent2.
                val t = if (bars > 1) i.toFloat() / (bars - 1) else 0f
                val color = lerp(accent, accent2, t)
                // Upward bar pinned to the shared baseline.
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, baselineY - barHeight),
                    size = Size(barWidth, barHeight),
                    cornerRadius = corner,
                )
                // Short faint reflection below the baseline.
                drawRoundRect(
                    color = color.copy(alpha = 0.10f),
                    topLeft = Offset(x, baselineY + 2f),
                    size = Size(barWidth, barHeight * 0.30f),
                    cornerRadius = corner,
                )
            }
        }
    }
}
