package net.torlazo.radio.tv.visualizer

/**
 * CPU mirror of the solar-flare visualizer shader — radial flare bursts on a
 * dark solar disc. Same contract as the other `*ShaderMath` objects: documents
 * the driver mappings and tone-map ceiling without a GL context.
 *
 * The 2.75×gain bright terms are bounded by [PRE_TONEMAP_CEIL].
 */
internal object SolarFlareShaderMath {
    /** Fractal octaves in the surface turbulence + granulation + corona. */
    const val OCTAVES = 4

    /** Flare cascade slots. */
    const val FLARES = 6

    /** Upper bound of a channel before tone mapping. */
    const val PRE_TONEMAP_CEIL = 4.0f

    /**
     * NaN maps to the neutral 1; anything else, including infinities, is clamped into [0.3, 1.25].
     */
    private fun gain(g: Float): Float =
        if (g.isNaN()) 1f else g.coerceIn(0.3f, 1.25f)

    /**
     * NaN and both infinities read as 0, not as 1, so a broken audio value behaves like silence.
     */
    private fun unit(v: Float): Float =
        if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    fun toneMap(channel: Float) = AuroraShaderMath.toneMap(channel)

    // --- audio drivers ---

    /** Core brightness swell on the solar kick — limb-held inside the view. */
    fun coreRadius(bass: Float): Float =
        (0.24f + unit(bass) * 0.08f).coerceIn(0.20f, 0.34f)

    /** Surface churn rides the lead/vocal band. */
    fun surfaceTurbulence(mids: Float): Float =
        (0.15f + unit(mids) * 0.55f).coerceIn(0.15f, 0.75f)

    /** Corona streamer motion on the vocal band. */
    fun coronaFlow(mids: Float): Float =
        (0.10f + unit(mids) * 0.45f).coerceIn(0.10f, 0.55f)

    /** Corona BOLDNESS on the low band — split from streamer motion. */
    fun coronaReach(bass: Float): Float =
        (0.15f + unit(bass) * 0.55f).coerceIn(0.15f, 0.75f)

    /** Granulation cell scale on hi-hats/air. */
    fun granulation(treble: Float): Float =
        (8f + unit(treble) * 14f).coerceIn(8f, 22f)

    /** Fine surface-detail scale — shimmer arrives on the treble, not loudness. */
    fun fineDetail(treble: Float): Float =
        (12f + unit(treble) * 22f).coerceIn(12f, 34f)

    /** Corona glow BOLDNESS — rises with overall energy. */
    fun coronaRichness(energy: Float): Float =
        (0.30f + unit(energy) * 0.70f).coerceIn(0.30f, 1.00f)

    /** Overall disc + corona brightness, with a 0.60 floor. */
    fun sceneBrightness(energy: Float): Float =
        (0.60f + unit(energy) * 0.35f).coerceIn(0.60f, 0.95f)

    /** Flare reach/brightness on the bass peak; beatPulse pulses it. */
    fun flareReach(bass: Float, beatPulse: Float, reduceMotion: Boolean): Float {
        // reduceMotion removes the beat pulse entirely. At full bass and pulse the sum is 0.30 +
        // 0.55 + 0.30 = 1.15, which is clamped to 1.10.
        val beat = if (reduceMotion) 0f else unit(beatPulse) * 0.30f
        return (0.30f + unit(bass) * 0.55f + beat).coerceIn(0.25f, 1.10f)
    }

    /** Slow photospheric rotation, mids-accented. motionScale modulates. */
    fun spinRate(reduceMotion: Boolean, mids: Float, motionScale: Float): Float =
        if (reduceMotion) 0.05f
        else ((0.06f + unit(mids) * 0.10f) * gain(motionScale)).coerceIn(0.02f, 0.30f)

    /** Flow clock — slowed to a fixed 0.35 under reduceMotion. */
    fun speed(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.35f else gain(motionScale)

    // --- visual-intensity driver mappings ---

    fun intensityBrightness(base: Float, visualGain: Float): Float =
        (gain(visualGain) * base).coerceIn(0.35f, 0.95f)

    /**
     * For example, base 1.0 with beatGain 1.25 gives 1.25, which is clamped to 1.20.
     */
    fun intensityFlare(base: Float, beatGain: Float): Float =
        (gain(beatGain) * base).coerceIn(0.25f, 1.20f)

    /**
     * Worst-case pre-tone-map channel: the corona bloom brightness
     * (2.75 × intensityBrightness) at full energy, capped at [PRE_TONEMAP_CEIL].
     */
    fun worstCaseChannel(
        visualGain: Float = 1.2f,
        beatGain: Float = 1.15f,
    ): Float {
        // sceneBrightness(1f) is 0.95. With visualGain 1.2 that gives 1.14, which
        // intensityBrightness clamps back to 0.95. The bloom is therefore 2.75 × 0.95 = 2.6125 for
        // any visualGain.
        val bloom = 2.75f * intensityBrightness(sceneBrightness(1f), visualGain)
        // With the current clamps the bloom stays below the 4.0 ceiling, so minOf only bounds it
        // if those clamps are raised.
        return minOf(bloom, PRE_TONEMAP_CEIL)
    }
}
