package net.torlazo.radio.tv.visualizer

import kotlin.math.abs
import kotlin.math.pow

/**
 * CPU-side mirror of the bass tunnel shader's math, so tuning logic can be
 * evaluated without a GL context.
 *
 * A ring's depth is derived analytically from its radial position
 * (`tunnelDepth(r)`), and the depth between two rings is a closed-form
 * subtraction rather than a per-ring iteration.
 */
internal object BassTunnelShaderMath {
    const val RING_HARMONICS = 3

    const val DEPTH_EPS = 0.03f
    const val DEPTH_POWER = 1.35f

    /** Projection scale applied to the tunnel depth. */
    const val PROJECTION = 1.15f

    /**
     * Tunnel depth derived from the 2D screen radius [r]: depth grows as the
     * radius shrinks. The epsilon keeps the centre finite, and the result is
     * clamped to [0, DEPTH_MAX].
     */
    fun tunnelDepth(r: Float): Float {
        // NaN or negative radii are treated as the centre.
        val radius = if (r.isNaN() || r < 0f) 0f else r
        // At r = 0 this gives 1.15 / 0.03^1.35 ≈ 131, clamped to 9; at r = 1 it gives about 1.10.
        val depth = PROJECTION / (radius + DEPTH_EPS).pow(DEPTH_POWER)
        // A non-finite depth is treated as the deepest point rather than propagated.
        return if (depth.isNaN() || depth.isInfinite()) DEPTH_MAX else depth.coerceIn(0f, DEPTH_MAX)
    }

    /**
     * How many ring-cycles lie between radius [rNear] and [rFar]: a simple
     * difference of two tunnel depths, with no iteration.
     */
    fun ringCyclesBetween(rNear: Float, rFar: Float): Float =
        abs(tunnelDepth(rFar) - tunnelDepth(rNear))

    const val DEPTH_MAX = 9.0f

    /**
     * A NaN gain falls back to a neutral 1; other values stay within 0.3..1.25.
     */
    private fun gain(g: Float): Float = if (g.isNaN()) 1f else g.coerceIn(0.3f, 1.25f)

    /**
     * Non-finite inputs count as 0, and finite ones are clamped to 0..1.
     */
    private fun unit(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    const val PRE_TONEMAP_CEIL = 4.0f

    /** Tone-map rolloff, shared with AuroraShaderMath. */
    fun toneMap(channel: Float): Float = AuroraShaderMath.toneMap(channel)

    // Pure control helpers. Bass drives the ring swell, mids drive the
    // spin/twist/wobble, treble sets ring-edge sharpness, and energy lifts
    // overall brightness.

    fun tunnelSwell(bass: Float): Float = (0.12f + unit(bass) * 0.28f).coerceIn(0.12f, 0.4f)

    fun nearRingThickness(bass: Float): Float = (0.06f + unit(bass) * 0.12f).coerceIn(0.06f, 0.18f)

    fun rotationSpeed(mids: Float): Float = (0.15f + unit(mids) * 0.6f).coerceIn(0.15f, 0.75f)

    fun twistAmount(mids: Float): Float = (unit(mids) * 0.9f).coerceIn(0f, 0.9f)

    fun edgeSharpness(treble: Float): Float = (0.3f + unit(treble) * 0.6f).coerceIn(0.3f, 0.9f)

    fun sceneBrightness(energy: Float): Float = (0.5f + unit(energy) * 0.35f).coerceIn(0.5f, 0.85f)

    fun wallGlow(bass: Float, energy: Float): Float =
        (0.10f + unit(bass) * 0.12f + unit(energy) * 0.08f).coerceIn(0.1f, 0.3f)

    fun axisWobble(mids: Float): Float = (unit(mids) * 0.06f).coerceIn(0f, 0.06f)

    /** Beat-driven wave term; disabled when [reduceMotion] is set. */
    fun beatWave(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else (unit(beatPulse) * 0.1f).coerceAtMost(0.13f)

    /** Animation speed factor; fixed and slower when [reduceMotion] is set. */
    fun speed(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.4f else gain(motionScale)

    /** Rotation scale factor; fixed and slower when [reduceMotion] is set. */
    fun rotationScale(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.35f else gain(motionScale)

    /** Base brightness scaled by per-intensity visual gain. */
    fun intensityBrightness(base: Float, visualGain: Float): Float =
        (gain(visualGain) * base).coerceIn(0.3f, 0.95f)

    /** Base beat term scaled by per-intensity beat gain. */
    fun intensityBeat(base: Float, beatGain: Float): Float =
        (gain(beatGain) * base).coerceIn(0f, 0.13f)

    /** Worst-case pre-tone-map channel at full bass and energy, capped at PRE_TONEMAP_CEIL. */
    fun worstCaseChannel(visualGain: Float = 1.2f, beatGain: Float = 1.15f): Float {
        // At full bass and energy the wall term is 0.30 + 0.14 = 0.44, giving a sum of 2.34.
        // Brightness 0.85 × 1.2 is clamped to 0.95, which scales the sum to 2.22. The beat adds
        // 0.1 × 1.15 = 0.115, for about 2.34, under the 4.0 ceiling.
        val wall = wallGlow(1f, 1f) + 0.14f
        val rings = 1.2f
        val edge = 0.7f
        val sum = (wall + rings + edge) * intensityBrightness(sceneBrightness(1f), visualGain)
        return minOf(sum + intensityBeat(beatWave(1f, false), beatGain), PRE_TONEMAP_CEIL)
    }
}
