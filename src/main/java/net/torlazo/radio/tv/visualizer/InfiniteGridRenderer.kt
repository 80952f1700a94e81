/*
 * Draws an audio-reactive perspective grid on a Compose canvas. A frame-clock loop eases band
 * levels from the newest AudioReactiveFrame toward their targets and advances a scroll phase and a
 * sway clock. It then bumps a version counter. The remembered floats are shared state: only the
 * loop writes them and the draw block reads them. Reading the counter makes the canvas redraw
 * every frame, painting layers back to front so later gradients sit over the grid.
 */
package net.torlazo.radio.tv.visualizer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * Canvas renderer for the infinite perspective grid.
 *
 *  - Audio bands are eased toward their targets once per display frame.
 *  - Floor and ceiling grids scroll toward the viewer; the vanishing point sways with the mids.
 *  - A beat scan band sweeps across the floor; reduce-motion is passed to [InfiniteGridMath].
 */
@Composable
fun InfiniteGridRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    // The delegated read inside the loop returns the current value, so new frames are picked up
    // without restarting the effect.
    val frame by frameFlow.collectAsStateWithLifecycle()

    // These values survive recomposition and start at zero, so the visuals fade in from darkness.
    var bass by remember { mutableFloatStateOf(0f) }
    var mids by remember { mutableFloatStateOf(0f) }
    var treble by remember { mutableFloatStateOf(0f) }
    var energy by remember { mutableFloatStateOf(0f) }
    var scan by remember { mutableFloatStateOf(0f) }
    var phase by remember { mutableFloatStateOf(0f) }
    var swayT by remember { mutableFloatStateOf(0f) }
    var version by remember { mutableIntStateOf(0) }

    // Keyed on reduceMotion and intensity, so changing either restarts the loop. The remembered
    // levels carry over; only last resets.
    LaunchedEffect(reduceMotion, intensity) {
        var last = 0L
        while (true) {
            withFrameMillis { now ->
                val dt = if (last == 0L) 0.016f else (now - last).coerceIn(1L, 64L) / 1000f
                last = now

                // Covers a fraction r·dt of the remaining gap, capped at 1 so it never overshoots.
                // With bass rate 12 and dt 0.016 the factor is 0.192, so going from 0 toward 1
                // gives 0.192.
                fun ease(v: Float, t: Float, r: Float): Float = v + (t - v) * (r * dt).coerceIn(0f, 1f)

                // Taking one snapshot keeps all bands in a tick from the same frame.
                val s = frame
                // When the frame is invalid, every target becomes 0 and the levels decay to rest.
                val valid = s.valid
                val vg = TvVisualizerIntensity.clampScale(intensity.visualGain)
                val bg = TvVisualizerIntensity.clampScale(intensity.beatScale)

                // Each target is scaled by gain and then clamped to 0..1. Treble reacts fastest
                // (15) and energy slowest (6).
                bass = ease(bass, ((if (valid) s.bass else 0f) * vg).coerceIn(0f, 1f), 12f)
                mids = ease(mids, ((if (valid) s.mids else 0f) * vg).coerceIn(0f, 1f), 8f)
                treble = ease(treble, ((if (valid) s.treble else 0f) * vg).coerceIn(0f, 1f), 15f)
                energy = ease(energy, ((if (valid) s.energy else 0f) * vg).coerceIn(0f, 1f), 6f)

                // Scan jumps up on a beat and decays slowly afterwards.
                val scanTarget = InfiniteGridMath.beatScan(if (valid) s.beatPulse else 0f, reduceMotion) * bg
                // The rise is instant and the fall is eased at rate 2.4. For example, 0.5 with dt
                // 0.016 becomes 0.5 − 0.5·0.0384 = 0.4808.
                scan = if (scanTarget > scan) scanTarget else ease(scan, 0f, 2.4f)

                // The modulo keeps only the fractional part, so rows cycle through one spacing.
                phase = (phase + InfiniteGridMath.scrollSpeed(bass) * dt *
                        InfiniteGridMath.motion(reduceMotion, intensity.motionScale)) % 1f
                // 6.2832 is about 2π, so at 0.25 rad/s the sway completes one cycle in about 25 s.
                swayT = (swayT + 0.25f * dt) % 6.2832f
                version++
            }
        }
    }

    val accent = theme.accent
    val accent2 = theme.accent2
    val accent3 = theme.accent3

    // The canvas is decorative, so its semantics are cleared and accessibility services skip it.
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .clearAndSetSemantics { },
    ) {
        // Read the frame counter so the canvas redraws every frame.
        @Suppress("UNUSED_EXPRESSION")
        version

        val w = size.width
        val h = size.height
        // A zero-sized layout has nothing to draw.
        if (w <= 0f || h <= 0f) return@Canvas

        // A fresh black base each frame keeps earlier layers from showing through.
        drawRect(Color.Black)

        // The floor lies below and the ceiling above. For example, h = 1080 gives horizonY 604.8
        // and floorH 475.2.
        val horizonY = h * 0.56f
        val floorH = h - horizonY
        val ceilH = horizonY
        val alpha = InfiniteGridMath.intensityAlpha(InfiniteGridMath.lineAlpha(energy), intensity.visualGain)
        val spk = InfiniteGridMath.sparkle(treble)
        // The sway is a fraction of width added to the centre.
        val vanishX = w * (0.5f + InfiniteGridMath.horizonSway(mids, sin(swayT)))
        val fog = InfiniteGridMath.fogAlpha(energy)

        // Horizontal grid lines, scrolling from the horizon toward the viewer.
        fun row(dir: Int, extentH: Float, weightScale: Float, alphaScale: Float, rows: Int) {
            // The range is inclusive, so rows + 1 lines are drawn.
            for (r in 0..rows) {
                val idx = InfiniteGridMath.rowIndex(r, phase)
                val near = InfiniteGridMath.rowDepthFraction(idx)
                // dir +1 moves down into the floor and −1 up into the ceiling; near scales the
                // distance from the horizon.
                val y = horizonY + dir * near * extentH
                // Opacity rises from 0.1 at the horizon to full near the viewer, then is capped at
                // 0.85.
                val la = (alpha * alphaScale * (0.1f + 0.9f * near) * InfiniteGridMath.rowFade(idx))
                    .coerceIn(0f, 0.85f)
                // Lines that are practically invisible are skipped, saving draw calls.
                if (la <= 0.003f) continue
                drawLine(
                    color = lerp(accent2, accent, near).copy(alpha = la),
                    start = Offset(0f, y),
                    end = Offset(w, y),
                    strokeWidth = (0.8f + InfiniteGridMath.rowWeight(near) * 3f) * weightScale,
                )
            }
        }

        // Lines fanning out from the vanishing point, fainter near the horizon.
        fun verticals(dir: Int, extentH: Float, alphaScale: Float) {
            val edgeY = horizonY + dir * extentH
            val midY = horizonY + dir * extentH * 0.5f
            // Seventeen columns, symmetric around the vanishing point.
            for (col in -8..8) {
                val xEdge = InfiniteGridMath.columnX(col, w, vanishX, 1f)
                // Each column is split at its midpoint. The inner half is drawn faint (factor
                // 0.12, cap 0.2) and the outer half brighter (0.55, cap 0.6).
                val xMid = (vanishX + xEdge) * 0.5f
                val cf = InfiniteGridMath.columnFade(col)
                // abs(col)/16 reaches only 0.5 at col 8, so the outermost columns sit halfway
                // between the two accents.
                val hue = lerp(accent, accent2, abs(col) / 16f)
                drawLine(
                    color = hue.copy(alpha = (alpha * alphaScale * cf * 0.12f).coerceIn(0f, 0.2f)),
                    start = Offset(vanishX, horizonY),
                    end = Offset(xMid, midY),
                    strokeWidth = 1f,
                )
                drawLine(
                    color = hue.copy(alpha = (alpha * alphaScale * cf * 0.55f).coerceIn(0f, 0.6f)),
                    start = Offset(xMid, midY),
                    end = Offset(xEdge, edgeY),
                    strokeWidth = 1.1f + cf * 0.6f,
                )
            }
        }

        // ── Horizon glow ──────────────────────────────────────────────────────
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    accent.copy(alpha = 0f),
                    accent.copy(alpha = 0.15f),
                    accent.copy(alpha = 0f),
                ),
                startY = horizonY - h * 0.04f,
                endY = horizonY + h * 0.04f,
            ),
        )

        // ── Floor fog ─────────────────────────────────────────────────────────
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    accent3.copy(alpha = fog * 1.4f),
                    accent3.copy(alpha = 0f),
                ),
                startY = horizonY,
                endY = horizonY + floorH * 0.55f,
            ),
        )

        // ── Floor and ceiling grids ───────────────────────────────────────────
        row(dir = 1, extentH = floorH, weightScale = 1f, alphaScale = 1f, rows = 10)
        verticals(dir = 1, extentH = floorH, alphaScale = 1f)
        // The ceiling spans 75% of the space above the horizon and uses fewer rows, thinner
        // strokes and 30% opacity.
        row(dir = -1, extentH = ceilH * 0.75f, weightScale = 0.7f, alphaScale = 0.3f, rows = 5)
        verticals(dir = -1, extentH = ceilH * 0.75f, alphaScale = 0.3f)

        // ── Treble sparkle near the bottom ────────────────────────────────────
        if (spk > 0.02f) {
            // The tint covers the bottom 18% of the height and is capped at 0.1 alpha.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        accent.copy(alpha = 0f),
                        accent.copy(alpha = (spk * 0.1f).coerceIn(0f, 0.1f)),
                    ),
                    startY = h * 0.82f,
                    endY = h,
                ),
            )
        }

        // ── Beat scan band ────────────────────────────────────────────────────
        if (scan > 0.03f) {
            val amp = InfiniteGridMath.intensityScan(scan, intensity.beatScale)
            // A scan of 1 puts the band on the horizon and 0.5 puts it halfway down the floor. As
            // the scan decays after a beat, the band sweeps toward the viewer.
            val sy = horizonY + (1f - scan) * floorH
            // The half-height grows from 3 px at zero amplitude to 13 px at full amplitude.
            val bandH = 3f + 10f * amp
            // A vertical gradient that is brightest at sy and slightly whitened forms the glowing
            // band.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        accent.copy(alpha = 0f),
                        lerp(accent, Color.White, 0.12f).copy(alpha = (0.28f * amp).coerceIn(0f, 0.32f)),
                        accent.copy(alpha = 0f),
                    ),
                    startY = sy - bandH,
                    endY = sy + bandH,
                ),
            )
        }

        // ── Vignette ──────────────────────────────────────────────────────────
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color.Black.copy(alpha = 0f), Color.Black.copy(alpha = 0.42f)),
                center = Offset(w / 2f, horizonY),
                radius = max(w, h) * 0.78f,
            ),
        )

        // ── Top fade for overlay readability ──────────────────────────────────
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(
                    Color.Black.copy(alpha = 1f - InfiniteGridMath.topReadabilityFade(0f)),
                    Color.Black.copy(alpha = 0f),
                ),
                startY = 0f,
                endY = h * 0.16f,
            ),
        )
    }
}
