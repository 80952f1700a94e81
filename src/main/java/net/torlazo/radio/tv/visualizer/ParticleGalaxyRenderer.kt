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
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private const val DRIFT_CYCLE_MS = 240000f

/**
 * Particle Galaxy: a mostly-dark field of distinct particles around a soft nebula core.
 * Bass = core swell, mids = spiral curvature, treble = sparkle, energy = highlight fraction.
 * Draws at most ~420 discrete particles plus a handful of core gradients (never thousands).
 */
@Composable
fun ParticleGalaxyRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val frame by frameFlow.collectAsStateWithLifecycle()

    // Indices are significant: the model's CORE_COUNT and ARM_END split this range into core, arm
    // and halo particles.
    val n = 420
    val baseR = remember { FloatArray(n) }
    val angle = remember { FloatArray(n) }
    val angVel = remember { FloatArray(n) }
    val sizeF = remember { FloatArray(n) }
    val cIdx = remember { IntArray(n) }
    val layer = remember { IntArray(n) }
    // Runs the model setup once per composition lifetime; the cached true only gives remember a
    // value to hold.
    remember {
        ParticleGalaxyModel.init(baseR, angle, angVel, sizeF, cIdx, layer)
        true
    }

    var bass by remember { mutableFloatStateOf(0f) }
    var mids by remember { mutableFloatStateOf(0f) }
    var treble by remember { mutableFloatStateOf(0f) }
    var energy by remember { mutableFloatStateOf(0f) }
    var pulse by remember { mutableFloatStateOf(0f) }
    var driftPhase by remember { mutableFloatStateOf(0f) }
    var version by remember { mutableIntStateOf(0) }

    LaunchedEffect(reduceMotion, intensity) {
        var last = 0L
        while (true) {
            withFrameMillis { now ->
                val dt = if (last == 0L) 0.016f else (now - last).coerceIn(1L, 64L) / 1000f
                last = now
                val s = frame
                val v = s.valid
                val vg = TvVisualizerIntensity.clampScale(intensity.visualGain)
                val bg = TvVisualizerIntensity.clampScale(intensity.beatScale)
                bass = ease(dt, bass, (if (v) s.bass else 0f).times(vg).coerceIn(0f, 1f), 12f)
                mids = ease(dt, mids, (if (v) s.mids else 0f).times(vg).coerceIn(0f, 1f), 9f)
                treble = ease(dt, treble, (if (v) s.treble else 0f).times(vg).coerceIn(0f, 1f), 15f)
                energy = ease(dt, energy, (if (v) s.energy else 0f).times(vg).coerceIn(0f, 1f), 6f)
                val p = ParticleGalaxyModel.beatRing(if (v) s.beatPulse else 0f, reduceMotion) * bg
                // The beat ring rises instantly to a new peak but decays smoothly toward zero.
                pulse = if (p > pulse) p else ease(dt, pulse, 0f, 3f)
                ParticleGalaxyModel.advance(angle, angVel, dt, mids, ParticleGalaxyModel.rotationScale(reduceMotion, intensity.motionScale))
                // time-based slow voyage: advance one full drift cycle every four minutes, wrapping
                // after five cycles so the 0.6x y drift also completes whole cycles (3) at the wrap
                driftPhase = (driftPhase + dt * 1000f / DRIFT_CYCLE_MS) % 5f
                version++
            }
        }
    }

    val core0 = theme.accent
    val core1 = theme.accent2
    val core2 = theme.accent3
    Canvas(modifier.fillMaxSize().clearAndSetSemantics { }) {
        // Reading version here subscribes this draw block to the per-frame counter; the particle
        // arrays are mutated in place and are not state, so without this read the canvas would not
        // redraw.
        @Suppress("UNUSED_EXPRESSION") version
        val w = size.width
        val h = size.height
        // Skips drawing while the canvas has no area.
        if (w <= 0f || h <= 0f) return@Canvas
        val m = min(w, h)
        // Slow voyage: drift the whole nebula/particle field gently around (~1% of min dim),
        // shifting both the core gradients and the particle origin by the same offset.
        val ox = cos(driftPhase * 6.2832f) * m * 0.01f
        // The slower y frequency and phase offset make the drift path a wandering curve rather
        // than a circle.
        val oy = sin(driftPhase * 6.2832f * 0.6f + 0.7f) * m * 0.01f
        val cx = w / 2f + ox
        val cy = h / 2f + oy

        drawRect(Color.Black) // mostly-black space

        // faint nebula haze
        drawRect(Brush.radialGradient(listOf(core2.copy(alpha = 0.20f), core2.copy(alpha = 0f)), Offset(cx, cy), max(w, h) * 0.9f))

        // derived motion scalars (compute once on draw; particle positions update in place)
        val swell = ParticleGalaxyModel.coreSwell(bass)
        val curvature = ParticleGalaxyModel.spiralCurve(mids)
        val sparkle = ParticleGalaxyModel.sparkle(treble)
        val thresh = 1f - ParticleGalaxyModel.highlightFraction(energy) // bright particles are the top slice
        val field = m * 0.56f

        // layered core glow: bass swells it
        val coreRes = m * (0.9f + bass * 0.25f)
        for (k in 0..3) {
            // The four core layers span 0.03 to 0.195 of coreRes.
            val rk = coreRes * (0.03f + k * 0.055f)
            val c = lerp(core0, core2, k / 4f)
            val a = (0.20f - k * 0.035f).coerceAtLeast(0.04f)
            drawCircle(Brush.radialGradient(listOf(c.copy(alpha = a), c.copy(alpha = 0f)), Offset(cx, cy), rk), rk, Offset(cx, cy))
        }
        // tiny bright nucleus that flares with overall listening energy
        val nucleus = m * 0.022f
        drawCircle(Brush.radialGradient(listOf(lerp(core0, Color.White, 0.3f).copy(alpha = (0.45f + energy * 0.2f).coerceIn(0f, 0.7f)), core0.copy(alpha = 0f)), Offset(cx, cy), nucleus), nucleus, Offset(cx, cy))

        // particles — distinct, low alpha, no trails, no bloom
        for (i in 0 until n) {
            val r = (baseR[i] * swell).coerceIn(0.02f, 1.7f)
            val a = angle[i] + (r - 0.4f) * curvature
            val x = cx + cos(a) * r * field
            val y = cy + sin(a) * r * field
            val isCore = i < ParticleGalaxyModel.CORE_COUNT
            val isHalo = i >= ParticleGalaxyModel.ARM_END
            // Maps a radius of 0.05–1.15 onto 0–1 for size and alpha falloff.
            val dot = ((r - 0.05f) / 1.1f).coerceIn(0f, 1f)
            val z = layer[i] / 2f // 0 deep .. 1 near
            val base = when (cIdx[i]) { 0 -> core0; 1 -> core1; else -> core2 }

            // Brightness is chosen by index, so the highest-indexed non-halo particles light
            // first; a highlight fraction of 0.2 gives a threshold of 0.8, so i >= 336.
            val bright = !isHalo && (i.toFloat() / n) >= thresh
            val baseSize = when {
                isCore -> sizeF[i] * (1.1f + bass * 0.5f)
                isHalo -> sizeF[i] * (0.8f + dot * 0.6f)
                else -> sizeF[i] * (0.8f + dot * 1.7f) * (0.75f + 0.5f * z) // depth: near particles larger
            }
            val rr = baseSize * (if (bright) 1.25f + sparkle * 0.6f else 1f) // brightest outliers get a bit extra, no bloom
            val a2 = when {
                isCore -> 0.55f + energy * 0.25f
                isHalo -> 0.10f + dot * 0.10f
                else -> 0.18f + 0.42f * dot + 0.16f * z // depth fade: far particles dimmer
            }.times(0.62f + 0.38f * sparkle).times(if (bright) 1f else 0.78f).coerceIn(0f, 0.9f)
            drawCircle(base.copy(alpha = a2), rr, Offset(x, y))
        }

        // subtle localized ripple on a beat (not a full-field flash)
        if (frame.valid && pulse > 0.04f) {
            // The ring expands as the pulse fades: about 0.3 of field at pulse 1 and about 1.1 at
            // pulse 0.04.
            val rr = field * (0.3f + (1f - pulse) * 0.85f) * (0.9f + 0.1f * sin(driftPhase * 37f))
            drawCircle(Brush.radialGradient(listOf(lerp(core1, core0, pulse).copy(alpha = (pulse * 0.09f).coerceIn(0f, 0.11f)), core0.copy(alpha = 0f)), Offset(cx, cy), rr), rr, Offset(cx, cy))
        }
    }
}

private fun ease(dt: Float, cur: Float, target: Float, responsiveness: Float): Float {
    // Clamping the step to 1 keeps the smoothed value from overshooting the target; at
    // responsiveness 12 and 16 ms, about 19% of the gap closes per frame.
    val a = (responsiveness * dt).coerceIn(0f, 1f)
    return cur + (target - cur) * a
}
