package net.torlazo.radio.tv.visualizer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Cover/logo as the visualizer source. Artwork is surrounded by audio-reactive rings.
 *
 *  - **Bass** → glowing border ring that throws outward
 *  - **Mids** → rotating, deformed orbit ring
 *  - **Treble** → radial accent ticks (length + opacity follow treble)
 *  - **Beat** → expanding ring that fades out
 *
 * A slow drift (~3.5 min loop) keeps the layer gently moving; its amplitude scales with the motion
 * intensity and is reduced to a small fixed amount under reduced motion. The drawing layer is
 * `clearAndSetSemantics {}` so it is hidden from accessibility services.
 *
 * [artwork] receives the logo size in Dp and must render the station artwork (or placeholder).
 */
@Composable
fun LogoReactorRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    artwork: @Composable (Dp) -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val frame by frameFlow.collectAsStateWithLifecycle()

    // Smoothed band values + a slow drift phase, advanced once per vsync.
    var bass by remember { mutableFloatStateOf(0f) }
    var mids by remember { mutableFloatStateOf(0f) }
    var treble by remember { mutableFloatStateOf(0f) }
    var energy by remember { mutableFloatStateOf(0f) }
    var pulse by remember { mutableFloatStateOf(0f) }
    var drift by remember { mutableFloatStateOf(0f) }
    var tickTrigger by remember { mutableIntStateOf(0) }

    LaunchedEffect(reduceMotion, intensity) {
        var lastMs = 0L
        while (true) {
            withFrameMillis { now ->
                val dt = if (lastMs == 0L) 0.016f else ((now - lastMs).coerceIn(1L, 64L)) / 1000f
                // The first tick has no previous timestamp, so it assumes 16 ms. Later gaps are
                // clamped to 1–64 ms, so a stall can't make the smoothing jump.
                lastMs = now
                // Reading the delegated state here picks up the newest frame on every tick, even
                // though this effect restarts only when the motion settings change.
                val f = frame
                // An invalid frame sends every target to 0, so the rings relax toward rest instead
                // of freezing on stale values.
                val ok = f.valid
                // Intensity-weighted targets; reduced motion disables the beat pulse.
                val vg = TvVisualizerIntensity.clampScale(intensity.visualGain)
                val bg = TvVisualizerIntensity.clampScale(intensity.beatScale)
                val ms = TvVisualizerIntensity.clampScale(intensity.motionScale).let { if (reduceMotion) it.coerceAtMost(1f) else it }
                val tb = ((if (ok) f.bass else 0f) * vg).coerceIn(0f, 1f)
                // Bass attacks fast and releases slowly.
                bass = bass + (tb - bass) * (if (tb >= bass) 14f else 4.5f).let { r -> (r * dt).coerceIn(0f, 1f) }
                // These are exponential followers, and the rate is per second. At 10/s and dt
                // 0.016 each frame closes 16% of the gap. The factor is capped at 1 so it never
                // overshoots.
                mids = mids + (((if (ok) f.mids else 0f) * vg).coerceIn(0f, 1f) - mids) * (10f * dt).coerceIn(0f, 1f)
                treble = treble + (((if (ok) f.treble else 0f) * vg).coerceIn(0f, 1f) - treble) * (16f * dt).coerceIn(0f, 1f)
                energy = energy + (((if (ok) f.energy else 0f) * vg).coerceIn(0f, 1f) - energy) * (6f * dt).coerceIn(0f, 1f)
                val tp = if (ok && !reduceMotion) (f.beatPulse * bg).coerceIn(0f, 1f) else 0f
                // The pulse jumps up to a stronger beat immediately, then decays at 3.2/s.
                pulse = if (tp > pulse) tp else pulse + (0f - pulse) * (3.2f * dt).coerceIn(0f, 1f)
                // ~3.5 min slow drift, advanced by motion-scaled dt.
                drift = (drift + dt * 1000f / DRIFT_CYCLE_MS * ms) % 1f
                // The Canvas reads this counter, so its draw block reruns on every frame.
                tickTrigger++
            }
        }
    }

    // Under reduced motion the drift still advances at base speed, but it only wanders about 4 dp.
    val driftAmp = if (reduceMotion) 4f else 10f * TvVisualizerIntensity.clampScale(intensity.motionScale)
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clearAndSetSemantics { },
    ) {
        val base = minOf(maxWidth, maxHeight)
        // The logo is 40% of the shorter side, clamped to 210–330 dp. A 960×540 dp screen gives
        // 216 dp.
        val logoSize = (base * 0.40f).coerceIn(210.dp, 330.dp)
        // Mid ring rotation speed; calm under reduced motion / low motion intensity.
        val midRotSpeed = if (reduceMotion) 0.10f else 0.5f * TvVisualizerIntensity.clampScale(intensity.motionScale)

        // Slow drift translates the whole reactor layer.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset {
                    // Drift is read in the placement lambda, so the layer moves without
                    // recomposing.
                    val ang = 2f * PI.toFloat() * drift
                    IntOffset(
                        (driftAmp * 0.8f * sin(ang)).dp.roundToPx(),
                        (driftAmp * 0.6f * cos(ang * 0.5f + 0.7f)).dp.roundToPx(),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The Canvas is drawn before the artwork, so the rings sit underneath it.
            Canvas(modifier = Modifier.fillMaxSize()) {
                tickTrigger // re-render each vsync tick
                val cx = size.width / 2f
                val cy = size.height / 2f
                val center = Offset(cx, cy)
                // Every ring radius is a multiple of half the logo size. The orbit spans
                // 1.06–1.16, the bass ring 1.22–1.52 and the beat ring 1.25–2.95.
                val baseR = logoSize.toPx() * 0.5f
                val rot = drift * (2f * PI.toFloat()) * midRotSpeed

                // Background warmth (energy-driven, very subtle).
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            theme.accent.copy(alpha = (0.10f + energy * 0.14f).coerceIn(0f, 0.24f)),
                            theme.accent.copy(alpha = 0f),
                        ),
                        center = center,
                        radius = baseR * (1.65f + energy * 0.30f),
                    ),
                    radius = baseR * (1.65f + energy * 0.30f),
                    center = center,
                )

                // Bass → glowing border ring that throws outward on kicks.
                drawCircle(
                    color = theme.accent.copy(alpha = (0.28f + bass * 0.55f).coerceIn(0f, 0.85f)),
                    radius = baseR * (1.22f + bass * 0.30f),
                    center = center,
                    style = Stroke(width = 5f + bass * 18f),
                )

                // Mids → deformed, rotating orbit ring (amplitude follows mids; phase tied to rotation).
                run {
                    val n = 90
                    val r = baseR * (1.06f + mids * 0.10f)
                    val amp = 0.02f + mids * 0.05f
                    val mc = theme.accent2.copy(alpha = (0.14f + mids * 0.42f).coerceIn(0f, 0.7f))
                    var px = 0f; var py = 0f
                    // The range is inclusive, giving 91 points that close the loop. Point 0 only
                    // seeds the previous position.
                    for (i in 0..n) {
                        val t = i.toFloat() / n * 2f * PI.toFloat() + rot
                        // This gives four lobes. The lobes shift with rotation, so the shape turns
                        // and morphs at once.
                        val rr = r * (1f + sin(t * 4f + rot * 2f) * amp)
                        val x = cx + rr * cos(t); val y = cy + rr * sin(t)
                        // Skipping every third segment breaks the ring into dashes.
                        if (i > 0 && i % 3 != 0) {
                            drawLine(mc, Offset(px, py), Offset(x, y), strokeWidth = 2f + mids * 5f)
                        }
                        px = x; py = y
                    }
                }

                // Treble → radial accent ticks (needle length + opacity follow treble).
                run {
                    val ticks = 56
                    val r0 = baseR * 0.9f
                    val len = baseR * (0.05f + treble * 0.14f)
                    val tc = theme.accent3.copy(alpha = (0.16f + treble * 0.60f).coerceIn(0f, 0.82f))
                    repeat(ticks) { i ->
                        val ang = i.toFloat() / ticks * 2f * PI.toFloat()
                        val x0 = cx + r0 * cos(ang); val y0 = cy + r0 * sin(ang)
                        // Ticks point inward from 0.9 × baseR, with lengths from 0.05 to 0.19 ×
                        // baseR.
                        val x1 = cx + (r0 - len) * cos(ang); val y1 = cy + (r0 - len) * sin(ang)
                        drawLine(tc, Offset(x0, y0), Offset(x1, y1), strokeWidth = 2.5f)
                    }
                }

                // Beat → an expanding ring that fades out.
                if (pulse > 0.02f) {
                    // The ring grows as the pulse decays. At pulse 1 it sits at 1.25 × baseR; near
                    // 0.02 it is about 2.92 × baseR and almost transparent.
                    drawCircle(
                        color = theme.accent.copy(alpha = (pulse * 0.32f).coerceIn(0f, 0.32f)),
                        radius = baseR * (1.25f + (1f - pulse) * 1.7f),
                        center = center,
                        style = Stroke(width = 1f + pulse * 6f),
                    )
                }
            }

            // Artwork on top, rendered by the caller at the logo size.
            artwork(logoSize)
        }
    }
}

private const val DRIFT_CYCLE_MS = 210_000f
