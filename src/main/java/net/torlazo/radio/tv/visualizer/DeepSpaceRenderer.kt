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
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

/**
 * **Deep Space Warp** visualizer. A drifting, slowly spinning star field with a
 * nebula background, pure Compose with no external visualizer libraries.
 *
 *  - 3 parallaxed star layers with per-star twinkle and a glow on the nearest layer;
 *  - nebula color fields blooming on beats/energy;
 *  - treble-driven twinkle; bass-driven drift acceleration; mids-driven drift speed
 *    and field spin;
 *  - smoothed intensity envelope + beat bloom;
 *  - a tunable [TvVisualizerIntensity] (visualGain) and [TvVisualizerIntensity.motionScale];
 *  - accessibility [reduceMotion] calm-down;
 *  - a passive Canvas with no clickables.
 *
 * Only drifts — never auto-navigates. Driven by a display-clocked loop ([withFrameMillis]).
 */
@Composable
fun DeepSpaceRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    // Only this composable subscribes to frames.
    val frame by frameFlow.collectAsStateWithLifecycle()

    // Stable star field + nebula seeds (fixed-seed random placement, layers assigned in order).
    val starCount = DeepSpaceMath.totalStars()
    val starX = remember { FloatArray(starCount) }
    val starY = remember { FloatArray(starCount) }
    val starLayer = remember { IntArray(starCount) }
    val starSeed = remember { FloatArray(starCount) }
    val starJitter = remember { FloatArray(starCount) }
    val nebCount = 3
    val nebX = remember { FloatArray(nebCount) }
    val nebY = remember { FloatArray(nebCount) }
    val nebR = remember { FloatArray(nebCount) }
    val nebHue = remember { IntArray(nebCount) }
    // This runs once per composition. The fixed seed and the fixed order of nextFloat calls give
    // the same layout every time, so reordering these calls changes the field. Indices stay
    // grouped by layer, layer 0 first.
    remember {
        val r = Random(1592601633)
        var idx = 0
        for (layer in 0 until 3) {
            val n = DeepSpaceMath.STARS_PER_LAYER[layer]
            repeat(n) {
                starX[idx] = r.nextFloat()
                starY[idx] = r.nextFloat()
                starLayer[idx] = layer
                starSeed[idx] = r.nextFloat()
                // This gives a size multiplier in the range 0.7–1.3.
                starJitter[idx] = 0.7f + r.nextFloat() * 0.6f // ±30% size variance
                idx++
            }
        }
        // Fixed nebula centres.
        val nx = floatArrayOf(0.28f, 0.74f, 0.52f)
        val ny = floatArrayOf(0.36f, 0.62f, 0.20f)
        for (i in 0 until nebCount) {
            nebX[i] = nx[i]; nebY[i] = ny[i]
            // The radius is 0.50–0.78 of the canvas's shorter side.
            nebR[i] = 0.50f + r.nextFloat() * 0.28f
            nebHue[i] = i % 3
        }
        0
    }

    // Animation state, read only in the draw phase so per-frame updates just redraw.
    var spin by remember { mutableFloatStateOf(0f) }     // global field spin (mids)
    var bass by remember { mutableFloatStateOf(0f) }
    var mids by remember { mutableFloatStateOf(0f) }
    var treble by remember { mutableFloatStateOf(0f) }
    var energy by remember { mutableFloatStateOf(0f) }
    var bloom by remember { mutableFloatStateOf(0f) }    // beat nebula bloom
    var clock by remember { mutableFloatStateOf(0f) }
    var t by remember { mutableIntStateOf(0) }
    val layerDrift = remember { FloatArray(3) }            // per-layer travel, each kept in [0, 1)

    LaunchedEffect(reduceMotion, intensity) {
        var prev = 0L
        // frame is a state delegate, so each tick reads the latest collected value rather than a
        // captured one.
        while (true) withFrameMillis { now ->
            val dt = if (prev == 0L) 0.016f else ((now - prev).coerceIn(1L, 64L)) / 1000f
            prev = now
            val f = frame
            val valid = f.valid
            // The gain is clamped before scaling, so every band target below stays within 0..1
            // after coerceIn.
            val scale = TvVisualizerIntensity.clampScale(intensity.visualGain)
            // Smoothed intensity envelope toward the gain-scaled, clamped target.
            bass = ease(dt, bass, ((if (valid) f.bass else 0f) * scale).coerceIn(0f, 1f), rate = 7f)
            mids = ease(dt, mids, ((if (valid) f.mids else 0f) * scale).coerceIn(0f, 1f), rate = 5f)
            treble = ease(dt, treble, ((if (valid) f.treble else 0f) * scale).coerceIn(0f, 1f), rate = 10f)
            energy = ease(dt, energy, ((if (valid) f.energy else 0f) * scale).coerceIn(0f, 1f), rate = 4f)
            // Beat punch: jump up, then settle.
            val beatT = DeepSpaceMath.nebulaBloom(if (valid) f.beatPulse else 0f, reduceMotion)
            // The bloom rises to a beat's value on the same frame but only ever decays slowly
            // (rate 2), so a beat reads as a sharp flash with a soft tail.
            bloom = if (beatT > bloom) beatT else ease(dt, bloom, 0f, rate = 2f)

            // This factor scales both drift and spin, letting reduceMotion and motionScale calm
            // all movement at once.
            val m = DeepSpaceMath.motion(reduceMotion, intensity.motionScale)
            // Mids set the base drift speed; bass accelerates it.
            val speed = DeepSpaceMath.driftSpeed(mids) * (1f + DeepSpaceMath.forwardPush(bass)) * m
            // Each layer's drift stays in [0, 1) so the float keeps its precision over long
            // sessions. wrapUnit makes the wrap seamless because stars reappear on the opposite edge.
            for (l in 0 until 3) layerDrift[l] = DeepSpaceMath.wrapUnit(layerDrift[l] + speed * dt * DeepSpaceMath.layerParallax(l))
            spin += DeepSpaceMath.fieldSpin(mids) * dt * m

            clock += dt
            // Only the change of this value matters for invalidation, not its size.
            t++                                                 // triggers redraw
        }
    }

    val bgDeep = Color.Black
    val acc = theme.accent
    val acc2 = theme.accent2
    val acc3 = theme.accent3

    // Full-bleed backdrop with no clicks; semantics cleared because this whole layer is decorative.
    Canvas(modifier.fillMaxSize().clearAndSetSemantics { }) {
        // Reading t subscribes the draw phase to the per-frame counter without recomposing.
        t // read so the Canvas redraws each tick
        val w = size.width
        val h = size.height
        // A zero-sized canvas is skipped, so no gradient is built with a zero radius.
        if (w <= 0f || h <= 0f) return@Canvas

        // ---- background: deep base + nebula color fields --------------------
        drawRect(bgDeep)

        // Tunable nebula brightness (visualGain); alpha is clamped below.
        val nebulaIntensity = DeepSpaceMath.intensityNebula(
            DeepSpaceMath.nebulaBrightness(energy),
            intensity.visualGain,
        )
        val minDim = minOf(w, h)
        for (i in 0 until nebCount) {
            val hue = when (nebHue[i]) { 0 -> acc; 1 -> acc2; else -> acc3 }
            // The nebula alpha is capped at 0.34 so blooms never wash out the stars. Fields at
            // 0.01 or below are skipped rather than drawn invisibly.
            val a = (bloom + nebulaIntensity).coerceIn(0f, 0.34f)
            if (a <= 0.01f) continue
            // tiny spin-driven drift on nebula centers
            val cx = nebX[i] * w + sin(spin + i) * w * 0.02f
            val cy = h * nebY[i] + cos(spin * 0.8f + i) * h * 0.02f
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(hue.copy(alpha = a), hue.copy(alpha = a * 0.35f), hue.copy(alpha = 0f)),
                    center = Offset(cx, cy),
                    radius = minDim * nebR[i],
                ),
            )
        }

        // ---- star field: parallax + twinkle + spin + glow -------------------
        val cx = w * 0.5f
        val cy = h * 0.5f
        val cosS = cos(spin)
        val sinS = sin(spin)
        val n = starX.size
        for (i in 0 until n) {
            val layer = starLayer[i]
            // Drift horizontally by layer parallax, wrapping around.
            val u = DeepSpaceMath.wrapUnit(starX[i] - layerDrift[layer])
            val ox = (u - 0.5f) * w
            val oy = (starY[i] - 0.5f) * h
            // rotate around the canvas center by the global field spin
            val px = cx + ox * cosS - oy * sinS
            val py = cy + ox * sinS + oy * cosS
            // The 8 px margin keeps stars near an edge drawn until they are fully off-screen. Spin
            // can rotate stars out of the canvas, and those are skipped.
            if (px < -8f || px > w + 8f || py < -8f || py > h + 8f) continue
            // per-star twinkle driven by treble
            val tw = DeepSpaceMath.twinkle(treble, starSeed[i], clock)
            // Tunable star alpha (visualGain), still modulated by treble twinkle.
            val alpha = (DeepSpaceMath.intensityStarAlpha(
                DeepSpaceMath.layerStarAlpha(layer), intensity.visualGain) * tw).coerceIn(0f, 1f)
            // The radius scales by 0.9 + 0.2 × tw; with tw = 0.5 the star keeps its jittered layer
            // size.
            val radius = DeepSpaceMath.layerStarRadius(layer) * starJitter[i] * (0.9f + 0.2f * tw)
            val tint = lerp(
                Color.White, acc, 0.15f + 0.25f * (layer / 2f),
            )
            drawCircle(
                color = tint.copy(alpha = alpha),
                radius = radius,
                center = Offset(px, py),
            )
            // soft glow ring on the nearest layer
            if (layer == 2) {
                drawCircle(
                    color = tint.copy(alpha = alpha * 0.2f),
                    radius = radius * 2.6f,
                    center = Offset(px, py),
                )
            }
        }

        // ---- vignette darkening toward the edges ----------------------------
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color.Black.copy(alpha = 0f),
                    Color.Black.copy(alpha = 0.15f),
                    Color.Black.copy(alpha = DeepSpaceMath.vignetteAlpha(energy)),
                ),
                center = Offset(cx, cy),
                radius = maxOf(w, h) * 0.72f,
            ),
        )
        // faint top scrim
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Black.copy(alpha = 0.45f), Color.Black.copy(alpha = 0f)),
                startY = 0f,
                endY = h * 0.16f,
            ),
        )
    }
}

/** Exponential ease toward [target] so motion grows smoothly and settles without snapping. */
private fun ease(dt: Float, cur: Float, target: Float, rate: Float): Float =
    cur + (target - cur) * (rate * dt).coerceIn(0f, 1f)
