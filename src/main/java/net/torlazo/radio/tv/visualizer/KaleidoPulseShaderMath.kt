package net.torlazo.radio.tv.visualizer

/**
 * CPU-side mirror of the Kaleido Pulse shader's driving math.
 *
 * These functions describe how an audio frame maps onto the shader's effective
 * values, so a range or clamp bug can be caught by a unit test. On top of the
 * shared [AuroraShaderMath.toneMap] this adds a worst-case estimate: under full
 * energy and a max-beat frame every brightness term is evaluated at its extreme
 * and the sum is capped at [PRE_TONEMAP_CEIL].
 */
object KaleidoPulseShaderMath {

    /** Clamps a gain to [0.3, 1.25]; NaN maps to 1. */
    private fun gain(g: Float): Float = if (g.isNaN()) 1f else g.coerceIn(0.3f, 1.25f)

    /** NaN/infinity -> 0, anything else clamped to [0,1]. */
    private fun unit(v: Float): Float =
        if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    /** Tone-map curve shared with the aurora shader math. */
    fun toneMap(channel: Float): Float = AuroraShaderMath.toneMap(channel)

    /** Rotation speed: mix(0.05, 0.45, mids). */
    fun rotationSpeed(mids: Float): Float = (0.05f + unit(mids) * 0.40f).coerceIn(0.05f, 0.45f)

    /** Pattern detail: mix(6.0, 16.0, treble). */
    fun patternDetail(treble: Float): Float = (6f + unit(treble) * 10f).coerceIn(6f, 16f)

    /** Scene brightness: mix(0.55, 0.95, energy). */
    fun sceneBrightness(energy: Float): Float =
        (0.55f + unit(energy) * 0.40f).coerceIn(0.55f, 0.95f)

    /** Local contrast: mix(2.0, 0.9, energy). */
    fun localContrast(energy: Float): Float =
        (2.0f - unit(energy) * 1.10f).coerceIn(0.9f, 2.0f)

    /** Centre glow: mix(0.1, 0.32, bass). */
    fun centreGlow(bass: Float): Float = (0.10f + unit(bass) * 0.22f).coerceIn(0.10f, 0.32f)

    /** Radial breath: mix(0.85, 1.25, bass). */
    fun radialBreath(bass: Float): Float = (0.85f + unit(bass) * 0.40f).coerceIn(0.85f, 1.25f)

    /**
     * Pulse wave: 0.10 + bass * 0.27 + beat * 0.18, with the beat term dropped
     * when motion is reduced; clamped to [0.10, 0.55].
     */
    fun pulseWave(bass: Float, beatPulse: Float, reduceMotion: Boolean): Float {
        // The beat term is dropped entirely when motion is reduced, not scaled down.
        val beat = if (reduceMotion) 0f else 0.18f * unit(beatPulse)
        // With bass 1 and beat 1 this gives 0.10 + 0.27 + 0.18 = 0.55, exactly the upper clamp.
        return (0.10f + unit(bass) * 0.27f + beat).coerceIn(0.10f, 0.55f)
    }

    /** Spin: a fixed calm value (0.3) when motion is reduced, otherwise the clamped gain. */
    fun spin(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.3f else gain(motionScale)

    /** Gain-scaled brightness, clamped to [0.30, 0.92]. */
    fun intensityBrightness(base: Float, visualGain: Float): Float =
        (gain(visualGain) * base).coerceIn(0.30f, 0.92f)

    /** Gain-scaled pulse, clamped to [0.10, 0.60] so the intensity can't blow out. */
    fun intensityPulse(base: Float, beatGain: Float): Float =
        (gain(beatGain) * base).coerceIn(0.10f, 0.60f)

    /**
     * Worst-case pre-tone-map channel: glow evaluated at saturation plus a fixed
     * 1.78 pattern term, scaled by the maximum brightness, plus the maximum pulse,
     * capped at [PRE_TONEMAP_CEIL].
     */
    fun worstCaseChannel(visualGain: Float = 1.2f, beatGain: Float = 1.15f): Float {
        // centreGlow(1) = 0.32, so the pattern term is 2.10.
        val pattern = centreGlow(1f) + 1.78f
        // 0.95 × 1.2 = 1.14, clamped to 0.92. The clamp binds for any gain up to the 1.25 cap.
        val brightness = intensityBrightness(sceneBrightness(1f), visualGain)
        // 0.55 × 1.15 ≈ 0.63, clamped to 0.60.
        val pulse = intensityPulse(pulseWave(1f, 1f, reduceMotion = false), beatGain)
        // Defaults give 0.92 × 2.10 + 0.60 = 2.532. Because the clamps bind, no gain pushes this
        // higher, so the ceiling never applies here.
        return minOf(brightness * pattern + pulse, PRE_TONEMAP_CEIL)
    }

    const val FOLD = 6         // kaleidoscope mirror-fold order
    const val RIBBONS = 3      // ribbon count
    const val PRE_TONEMAP_CEIL = 4.0f
}
