package net.torlazo.radio.tv.visualizer

/**
 * Pure-Kotlin mirror of the liquid-plasma shader math, following the same
 * conventions as [AuroraShaderMath]. All motion is driven by live audio.
 */
object LiquidPlasmaShaderMath {
    // Octave count used by the shader.
    const val OCTAVES = 3

    // Wave count used by the shader.
    const val WAVES = 8

    // Channel ceiling applied before the tone map.
    const val PRE_TONEMAP_CEIL = 4.0f

    /**
     * NaN maps to a neutral 1.0, and anything else is clamped to 0.3..1.25.
     */
    private fun gain(g: Float): Float = if (g.isNaN()) 1.0f else g.coerceIn(0.3f, 1.25f)

    /**
     * NaN and both infinities map to 0, so +Infinity does not clamp up to 1.
     */
    private fun unit(v: Float): Float =
        if (v.isNaN() || v.isInfinite()) 0.0f else v.coerceIn(0f, 1f)

    fun toneMap(channel: Float): Float = AuroraShaderMath.toneMap(channel)

    /** bass -> global flow speed multiplier, 0.15..0.55. */
    fun flowSpeed(bass: Float): Float = (0.15f + unit(bass) * 0.40f).coerceIn(0.15f, 0.55f)

    /** mids -> domain-warp amount, 0..0.9. */
    fun warpAmount(mids: Float): Float = (unit(mids) * 0.90f).coerceIn(0f, 0.9f)

    /** treble -> FBM octave weighting (more high-frequency detail), 1.0..2.4. */
    fun detail(treble: Float): Float = (1.0f + unit(treble) * 1.40f).coerceIn(1.0f, 2.4f)

    /** energy -> overall brightness, 0.55..0.92. */
    fun sceneBrightness(energy: Float): Float = (0.55f + unit(energy) * 0.37f).coerceIn(0.55f, 0.92f)

    /** energy -> contour-band contrast, 1.1..2.4. */
    fun contourContrast(energy: Float): Float = (1.1f + unit(energy) * 1.30f).coerceIn(1.1f, 2.4f)

    /** energy -> zone hue saturation, 0.35..0.85. */
    fun saturation(energy: Float): Float = (0.35f + unit(energy) * 0.50f).coerceIn(0.35f, 0.85f)

    /** beat -> contour-line flash strength, 0..0.5. */
    fun beatContour(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else (unit(beatPulse) * 0.50f).coerceIn(0f, 0.5f)

    /** beat -> brightness accent, 1.0..1.12. */
    fun beatBoost(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 1.0f else (1.0f + unit(beatPulse) * 0.12f).coerceIn(1.0f, 1.12f)

    /**
     * With reduce motion on, speed is fixed at 0.35 whatever motionScale is.
     */
    fun speed(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.35f else gain(motionScale)

    /**
     * Example: base 0.92 with gain 1.2 gives 1.104, which clamps to 0.9.
     */
    fun intensityBrightness(base: Float, visualGain: Float): Float =
        (base * gain(visualGain)).coerceIn(0.3f, 0.9f)

    /**
     * Only the accent above 1.0 is scaled, e.g. base 1.12 with gain 1.15 gives 1 + 0.12 × 1.15 =
     * 1.138.
     */
    fun intensityBeat(base: Float, beatGain: Float): Float =
        (1.0f + (base - 1.0f) * gain(beatGain)).coerceIn(1.0f, 1.16f)

    /** Base contour contrast plus beat-gain-scaled extra, 1.1..3.0. */
    fun intensityContour(base: Float, extra: Float, beatGain: Float): Float =
        (base + extra * gain(beatGain)).coerceIn(1.1f, 3.0f)

    /** Worst-case pre-tone-map channel value, capped at [PRE_TONEMAP_CEIL]. */
    fun worstCaseChannel(visualGain: Float = 1.2f, beatGain: Float = 1.15f): Float {
        // With the default gains: 0.9 × 2.03 × 1.138 ≈ 2.08. The clamps cap the product at 0.9 ×
        // 2.03 × 1.16 ≈ 2.12, so the 4.0 ceiling never applies here.
        val zones = 2.03f
        val pre = intensityBrightness(sceneBrightness(1f), visualGain) * zones *
            intensityBeat(beatBoost(1f, false), beatGain)
        return pre.coerceAtMost(PRE_TONEMAP_CEIL)
    }
}
