package net.torlazo.radio.tv.visualizer

import kotlin.collections.sum
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Pure, Android-free mapping helpers for the Deep Space visualization.
 *
 * Collects the numeric rules for the layered starfield, the nebula bands and
 * the edge vignette so they can be verified in plain JVM unit tests. Every
 * accessor coerces its inputs, so NaN/Infinite/zero/negative values still map
 * into a finite, bounded range.
 */
object DeepSpaceMath {

    /** Starfield depth layers, far → near. */
    const val LAYERS: Int = 3

    /** Procedural nebula bands. */
    const val NEBULAE: Int = 3

    /** Stars per depth layer, far → near. */
    val STARS_PER_LAYER: IntArray = intArrayOf(90, 60, 34)

    /**
     * coerceIn lets NaN through unchanged, so inputs are made finite first. NaN and ±Infinity both
     * become 0, which reads as silence rather than full level.
     */
    private fun finite(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v

    private fun unit(v: Float): Float = finite(v).coerceIn(0f, 1f)

    /** A NaN gain falls back to the neutral scale 1; anything else is clamped
     * to [0.3, 1.25]. */
    private fun gain(g: Float): Float = if (g.isNaN()) 1f else g.coerceIn(0.3f, 1.25f)

    /** Total star count across all layers (single source of truth). */
    fun totalStars(): Int = STARS_PER_LAYER.sum()

    // region geometry --------------------------------------------------------

    /**
     * Parallax factor of a depth layer. 0 = far (slowest), LAYERS-1 = the
     * nearest layer moving the most.
     */
    fun layerParallax(layer: Int): Float = when (layer.coerceIn(0, LAYERS - 1)) {
        // Out-of-range layers are clamped first, so -1 reads as the far layer and 5 as the
        // nearest.
        0 -> 0.22f
        1 -> 0.52f
        else -> 1.0f
    }

    /** Dot radius of a layer's stars. */
    fun layerStarRadius(layer: Int): Float = when (layer.coerceIn(0, LAYERS - 1)) {
        0 -> 0.9f
        1 -> 1.5f
        else -> 2.6f
    }

    /** Peak alpha of a layer's stars (atmospheric depth falloff). */
    fun layerStarAlpha(layer: Int): Float = when (layer.coerceIn(0, LAYERS - 1)) {
        0 -> 0.35f
        1 -> 0.6f
        else -> 0.9f
    }

    // endregion

    // region motion ----------------------------------------------------------

    /**
     * Field drift speed: a slow base pace that rises with the mids, kept
     * within [0.004, 0.028].
     */
    fun driftSpeed(mids: Float): Float {
        // Mids 0 gives 0.004 and mids 1 gives 0.028, so the clamp only restates the linear range.
        val s = unit(mids) * 0.024f + 0.004f
        return s.coerceIn(0.004f, 0.028f)
    }

    /** Forward push (extra flight speed) driven by bass; silence gives zero
     * push. */
    fun forwardPush(bass: Float): Float {
        val p = unit(bass) * 0.6f
        return p.coerceIn(0f, 0.6f)
    }

    /**
     * Per-star twinkle alpha multiplier. The twinkle depth grows with treble
     * (up to 0.3), the phase is offset per star by [seed], and the result is
     * kept within [0.55, 1.15].
     */
    fun twinkle(treble: Float, seed: Float, t: Float): Float {
        val depth = unit(treble) * TWINKLE_DEPTH_FULL
        // wave stays in [0, 1]. A seed step of 1 is a full turn, so seeds that differ by a whole
        // number twinkle in step.
        val wave = 0.5f + 0.5f * sin(2.3f * t + 2f * PI.toFloat() * seed)
        // Equals 1 - depth·(1 - wave). Treble 0 gives a steady 1, and full treble swings between
        // 0.7 and 1.0, inside the outer clamp.
        val mult = 1f - depth + wave * depth
        return mult.coerceIn(0.55f, 1.15f)
    }

    // endregion

    // region light -----------------------------------------------------------

    /**
     * Per-band nebula luminance (alpha scale): a calm floor of 0.05 rising
     * with energy up to 0.22.
     */
    fun nebulaBrightness(energy: Float): Float =
        (unit(energy) * 0.17f + NEBULA_FLOOR).coerceIn(0.05f, 0.22f)

    /** Nebula bloom bump (extra alpha, at most 0.12) on a beat; off with
     * reduced motion. */
    fun nebulaBloom(beatPulse: Float, reduceMotion: Boolean): Float {
        if (reduceMotion) return 0f
        return (unit(beatPulse) * 0.12f).coerceIn(0f, 0.12f)
    }

    /** Edge vignette alpha: darkest in silence, a touch lighter on loud
     * passages. */
    fun vignetteAlpha(energy: Float): Float {
        // Energy 0 gives 0.75 and energy 1 gives 0.55, so the 0.78 upper bound is not reached.
        val a = (1f - unit(energy)) * 0.2f + 0.55f
        return a.coerceIn(0.55f, 0.78f)
    }

    /** Whole-field spin rate: a slow base pace rising gently with the mids,
     * kept within [0.006, 0.02]. */
    fun fieldSpin(mids: Float): Float =
        (unit(mids) * 0.014f + 0.006f).coerceIn(0.006f, 0.02f)

    // endregion

    // region helpers ---------------------------------------------------------

    /** Bound any phase value into [0,1) (negative-safe). */
    fun wrapUnit(v: Float): Float {
        if (v.isNaN() || v.isInfinite()) return 0f
        // Kotlin's % keeps the dividend's sign: -0.25 % 1 is -0.25, which is shifted here to 0.75.
        var r = v % 1f
        if (r < 0f) r += 1f
        return r
    }

    /** Motion strength: a fixed 0.25 floor when reduced motion is on,
     * otherwise the clamped gain (never a bare 0 that would freeze the
     * field). */
    fun motion(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.25f else gain(motionScale)

    /**
     * Intensity-path hook: scales a star alpha by the clamped visual gain.
     * Keeps alphas in [0.15, 1.0].
     */
    fun intensityStarAlpha(base: Float, visualGain: Float): Float =
        (base * gain(visualGain)).coerceIn(0.15f, 1f)

    /** As [intensityStarAlpha] for the nebula bands: keeps luminance in
     * [0.04, 0.3]. */
    fun intensityNebula(base: Float, visualGain: Float): Float =
        (base * gain(visualGain)).coerceIn(0.04f, 0.3f)

    /**
     * Worst-case combined channel of the accent-lit layers (nebula → bloom →
     * nearest star halo) at full energy and the given visual gain, folded
     * through the same helpers the renderer uses and clamped to [0, 1].
     */
    fun worstCaseChannel(visualGain: Float = 1.2f): Float {
        // At the default gain 1.2, the nebula is 0.22·1.2 = 0.264, the bloom is 0.12, and the star
        // is 0.9·1.2 clamped to 1.0, times halo 0.2 = 0.2. The peak is 0.584.
        val peak = intensityNebula(nebulaBrightness(1f), visualGain) +
            nebulaBloom(1f, reduceMotion = false) +
            intensityStarAlpha(layerStarAlpha(LAYERS - 1), visualGain) *
            (NEAR_STAR_HALO_ALPHA)
        return peak.coerceIn(0f, 1f)
    }

    /** Halo alpha multiplier of the nearest layer's stars. */
    private const val NEAR_STAR_HALO_ALPHA: Float = 0.2f

    /** True when [a] and [b] differ by more than [eps]. */
    fun differs(a: Float, b: Float, eps: Float = 1e-4f): Boolean = abs(a - b) > eps

    private const val TWINKLE_DEPTH_FULL: Float = 0.3f

    private const val NEBULA_FLOOR: Float = 0.05f

    // endregion
}
