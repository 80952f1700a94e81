package net.torlazo.radio.tv.visualizer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

private const val GRID_DIVISIONS = 8
private const val SAMPLE_COLUMNS = 240

/**
 * Compose Canvas renderer drawing an oscilloscope-style scene. Reads the
 * [AudioReactiveFrame] flow and runs an additional frame-clock smoothing
 * pass so the band levels, grid pulse and amplitude move smoothly.
 * Draws the [AudioReactiveFrame.waveform] via [RetroScopeMath.sampleAt].
 */
@Composable
fun RetroScopeRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val frame by frameFlow.collectAsStateWithLifecycle()

    // Plain re-used path objects; rebuilt each frame with reset().
    val glowPath = remember { Path() }
    val linePath = remember { Path() }

    // Renderer-local smoothed values (frame-clock easing).
    val smoothBass = remember { mutableFloatStateOf(0f) }
    val smoothMids = remember { mutableFloatStateOf(0f) }
    val smoothTreble = remember { mutableFloatStateOf(0f) }
    val smoothEnergy = remember { mutableFloatStateOf(0f) }
    val smoothAccent = remember { mutableFloatStateOf(0f) }
    val smoothScale = remember { mutableFloatStateOf(0f) }
    val smoothAutoGain = remember { mutableFloatStateOf(1f) }
    val drift = remember { mutableFloatStateOf(0f) }
    val tick = remember { mutableIntStateOf(0) }

    // Keyed on the motion and intensity settings, so the loop restarts with their newest values.
    LaunchedEffect(reduceMotion, intensity) {
        var lastMs = 0L
        while (true) {
            withFrameMillis { nowMs ->
                val dt = if (lastMs == 0L) 16f / 1000f else (nowMs - lastMs).coerceIn(1L, 64L) / 1000f
                lastMs = nowMs
                // This reads the state delegate on every tick, so the loop sees the newest frame
                // between restarts.
                val snapshot = frame
                val frameValid = snapshot.valid

                val gain = TvVisualizerIntensity.clampScale(intensity.visualGain)
                val accentGain = TvVisualizerIntensity.clampScale(intensity.beatScale)

                // Each band eases toward its gain-scaled, clamped target at its own rate.
                smoothBass.floatValue = smoothToward(dt, smoothBass.floatValue, ((if (frameValid) snapshot.bass else 0f) * gain).coerceIn(0f, 1f), 12f)
                smoothMids.floatValue = smoothToward(dt, smoothMids.floatValue, ((if (frameValid) snapshot.mids else 0f) * gain).coerceIn(0f, 1f), 8f)
                smoothTreble.floatValue = smoothToward(dt, smoothTreble.floatValue, ((if (frameValid) snapshot.treble else 0f) * gain).coerceIn(0f, 1f), 15f)
                smoothEnergy.floatValue = smoothToward(dt, smoothEnergy.floatValue, ((if (frameValid) snapshot.energy else 0f) * gain).coerceIn(0f, 1f), 6f)

                val targetAccent = RetroScopeMath.gridAccent(if (frameValid) snapshot.beatPulse else 0f, reduceMotion) * accentGain
                // A rising pulse takes effect at once; only the fall is eased.
                smoothAccent.floatValue = if (targetAccent > smoothAccent.floatValue) {
                    targetAccent // instant attack
                } else {
                    smoothToward(dt, smoothAccent.floatValue, 0f, 3.2f) // eased release
                }

                // The scale eases toward 1 while frames are valid and toward 0 otherwise, fading
                // the waveform in and out.
                smoothScale.floatValue = RetroScopeMath.smoothAmplitude(smoothScale.floatValue, if (frameValid) 1f else 0f, dt)
                // Invalid frames pull auto-gain back toward neutral 1.
                val targetGain = if (frameValid) RetroScopeMath.autoGain(snapshot.waveform) else 1f
                smoothAutoGain.floatValue = RetroScopeMath.smoothGain(smoothAutoGain.floatValue, targetGain, dt)

                // Subtle drift for idle/standby motion; skipped entirely for
                // reduce-motion.
                if (!reduceMotion) {
                    // Drift wraps within [0, 1); at 0.05 per second one full sweep takes 20
                    // seconds.
                    drift.floatValue = (drift.floatValue + dt * 0.05f) % 1f
                }
                // Bumping this invalidates the Canvas, which reads it.
                tick.intValue++
            }
        }
    }

    val accentPrimary = theme.accent
    val accentSecondary = theme.accent2
    val accentTertiary = theme.accent3

    // Clearing semantics removes the decorative canvas from the accessibility tree.
    Canvas(modifier = modifier.fillMaxSize().clearAndSetSemantics {}) {
        // Reading this state makes the Canvas invalidate its draw content
        // every time the frame clock ticks.
        @Suppress("UNUSED_EXPRESSION")
        tick.intValue

        val width = size.width
        val height = size.height
        // A zero-sized canvas draws nothing.
        if (width <= 0f || height <= 0f) return@Canvas

        val snapshot = frame
        val waveform = snapshot.waveform
        val opacity = RetroScopeMath.sceneOpacity(smoothEnergy.floatValue)
        val amplitude = RetroScopeMath.amplitudeGain(smoothBass.floatValue, intensity.visualGain)
        val lineWeight = RetroScopeMath.lineWeight(smoothBass.floatValue, intensity.visualGain)
        // Grid/baseline brightness follows the smoothed beat pulse.
        val accent = smoothAccent.floatValue

        val centerY = height * 0.5f
        // Mids subtly lift/lower the center line; the amplitude is capped so
        // the waveform stays within the panel.
        val centerWave = centerY + (smoothMids.floatValue - 0.5f) * height * 0.04f
        // At height 1000 with every factor at 1 this is 340 px. Larger gains are capped at 460 px.
        val amplitudePx = (height * 0.34f * smoothScale.floatValue * amplitude * smoothAutoGain.floatValue).coerceAtMost(height * 0.46f)

        // ---- Grid ----
        val gridAlpha = 0.10f + accent * 0.10f
        // The range is inclusive, so 9 lines cover both the left and right edges; the row loop
        // draws 5.
        for (i in 0..GRID_DIVISIONS) {
            val x = width * i.toFloat() / GRID_DIVISIONS.toFloat()
            drawLine(
                color = accentPrimary.copy(alpha = gridAlpha * 0.7f),
                start = Offset(x, 0f),
                end = Offset(x, height),
                strokeWidth = 1f,
            )
        }
        for (i in 0..4) {
            val y = height * i.toFloat() / 4f
            drawLine(
                color = accentPrimary.copy(alpha = gridAlpha * 0.7f),
                start = Offset(x = 0f, y = y),
                end = Offset(width, y),
                strokeWidth = 1f,
            )
        }

        // Horizontal baseline.
        drawLine(
            color = accentPrimary.copy(alpha = 0.22f + accent * 0.2f),
            start = Offset(0f, centerWave),
            end = Offset(width, centerWave),
            strokeWidth = 1.5f,
        )

        // Subtle drifting highlight band for motion.
        if (!reduceMotion) {
            // Drift is below 1, so bandY stays inside the panel.
            val bandY = (drift.floatValue * height) % height
            drawLine(
                color = accentTertiary.copy(alpha = 0.05f),
                start = Offset(0f, bandY),
                end = Offset(width, bandY),
                strokeWidth = 2f,
            )
        }

        // ---- Waveform (glow pass + crisp line pass) ----
        glowPath.reset()
        linePath.reset()
        val columnCount = SAMPLE_COLUMNS
        // The inclusive range gives 241 points, so the last one lands exactly on the right edge.
        for (column in 0..columnCount) {
            val normalizedX = column.toFloat() / columnCount.toFloat()
            val sample = RetroScopeMath.sampleAt(waveform, normalizedX)
            val px = normalizedX * width
            val py = centerWave - sample * amplitudePx
            if (column == 0) glowPath.moveTo(px, py) else glowPath.lineTo(px, py)

            // The secondary line spans 0.45 to 0.70 of the main amplitude as treble rises.
            val mirrorY = centerWave - sample * amplitudePx * (0.45f + smoothTreble.floatValue * 0.25f)
            if (column == 0) linePath.moveTo(px, mirrorY) else linePath.lineTo(px, mirrorY)
        }

        // Soft glow pass: wider, lower alpha.
        drawPath(
            path = glowPath,
            color = accentPrimary.copy(alpha = (opacity * 0.12f).coerceIn(0f, 0.16f)),
            style = Stroke(width = lineWeight * 7f),
        )

        // Secondary line with a treble-scaled, smaller amplitude for depth.
        drawPath(
            path = linePath,
            color = accentSecondary.copy(alpha = (opacity * 0.35f).coerceIn(0f, 0.40f)),
            style = Stroke(width = 1.5f),
        )

        // Crisp main line: treble shifts the hue slightly toward white.
        val mainColor = lerp(accentPrimary, Color.White, smoothTreble.floatValue * 0.12f)
        // This reuses the glow geometry with a narrower stroke drawn on top.
        drawPath(
            path = glowPath,
            color = mainColor.copy(alpha = opacity.coerceIn(0f, 0.95f)),
            style = Stroke(width = lineWeight * 2f),
        )
    }
}

/**
 * Moves current a fraction smoothness * dt of the way to target. The fraction is capped at 1, so a
 * step never overshoots. Example: smoothness 12 at 16 ms gives 0.192; at the 64 ms cap it gives
 * 0.768.
 */
private fun smoothToward(dt: Float, current: Float, target: Float, smoothness: Float): Float {
    val factor = (smoothness * dt).coerceIn(0f, 1f)
    return current + (target - current) * factor
}
