package net.torlazo.radio.tv.visualizer

import kotlin.math.sin

/**
 * CPU-side mirror of the Aurora shader's composition math, so its bounds
 * (linear-light safety, bounded presence, idle/beat roles, reduced motion)
 * can be checked as plain mathematics.
 */
object AuroraShaderMath {

    // ── Structural guarantees of the shader ────────────────────────────────

    /** Number of ribbons. */
    const val RIBBON_COUNT = 5

    /** Global scene presence when the energy snapshot is not valid (idle). */
    private const val IDLE_PRESENCE = 0.45f

    /**
     * Per-ribbon soft contribution cap. Below 1.0 so ribbons read as
     * translucent light, never an opaque band.
     */
    const val RIBBON_CONTRIB_CAP = 0.95f

    /** Peak-core boost applied to per-ribbon contributions. */
    const val RIBBON_PEAK_GAIN = 1.15f

    /** Maximum linear channel contribution of the cloud layer. */
    const val CLOUD_CONTRIB = 0.10f

    /** Ceiling of the summed pre-tone-mapping linear channel in the worst case. */
    const val PRE_TONEMAP_CEIL = 4.0f

    /** Returns [v] when it is finite, otherwise [fallback]. */
    private fun finite(v: Float, fallback: Float = 0f): Float =
        if (!v.isNaN() && !v.isInfinite()) v else fallback

    /** Clamps to `[0, 1]`; non-finite values count as zero. */
    private fun Float.unit(): Float = finite(this).coerceIn(0f, 1f)

    // ── Reinhard tone map ──────────────────────────────────────────────────

    /**
     * Mirror of the shader's `toneMap()`. Monotonic, bounded in `[0, 1]`;
     * NaN and negative input map to 0, positive infinity to 1.
     */
    fun toneMap(channel: Float): Float =
        if (channel.isNaN() || channel < 0f) 0f
        else if (channel.isInfinite()) 1f
        else channel / (1f + channel)

    // ── Scene presence ──────────────────────────────────────────────────────

    /**
     * Mirror of the shader's `scenePresence()`. Always within
     * `[IDLE_PRESENCE, 0.92]`; non-finite energy counts as zero.
     */
    fun scenePresence(valid: Boolean, energy: Float): Float =
        if (!valid) IDLE_PRESENCE else 0.58f + energy.unit() * 0.34f

    // ── Beat accent ─────────────────────────────────────────────────────────

    /**
     * Mirror of the shader's `beatAccent()`: the calm core's brief glow.
     * Zero for invalid/reduced-motion snapshots.
     */
    fun beatAccent(beatPulse: Float, reduceMotion: Boolean, valid: Boolean): Float =
        if (reduceMotion || !valid) 0f else beatPulse.unit() * 0.10f

    // ── Speed scaling ───────────────────────────────────────────────────────

    /** Mirror of the shader's `speedScale()`: reduced motion ≪ idle < healthy. */
    fun speedScale(reduceMotion: Boolean, valid: Boolean): Float =
        if (reduceMotion) 0.35f else if (!valid) 0.5f else 1.0f

    /** Mirror of the shader's `curveScale()`: reduced motion flattens ribbon warp. */
    fun curveScale(reduceMotion: Boolean): Float = if (reduceMotion) 0.35f else 1.0f

    /** Mirror of the shader's `rippleScale()`: reduced motion freezes detail work. */
    fun rippleScale(reduceMotion: Boolean): Float = if (reduceMotion) 0.0f else 1.0f

    // ── Ribbon colour layer ─────────────────────────────────────────────────

    /** Mirror of the shader's `ribbonBaseContribution()`: calm, even stack with a readable core. */
    fun ribbonBaseContribution(index: Int): Float =
        when (index % RIBBON_COUNT) {
            0 -> 0.34f
            1 -> 0.30f
            2 -> 0.70f
            3 -> 0.72f
            else -> 0.44f
        }

    /**
     * Mirror of the shader's `ribbonContribution()`: mids lift the core
     * ribbons (2 and 3); treble brightens the top edge ribbon (4) only —
     * all bounded by [RIBBON_CONTRIB_CAP].
     */
    fun ribbonContribution(index: Int, mids: Float, treble: Float): Float {
        // Kotlin's % keeps the sign, so a negative index never matches 2, 3 or 4 and falls to the
        // else branch without the treble lift.
        val i = index % RIBBON_COUNT
        val contribution =
            ribbonBaseContribution(i) +
                (if (i == 2 || i == 3) mids.unit() * 0.10f else 0f) +
                if (i == 4) treble.unit() * 0.30f else 0f
        // At full mids and treble the stack reaches 0.34, 0.30, 0.80, 0.82 and 0.74, so no ribbon
        // reaches the 0.95 cap.
        return contribution.coerceIn(0f, RIBBON_CONTRIB_CAP)
    }

    /**
     * Mirror of the shader's `ribbonCentre()`: each ribbon band has a fixed
     * vertical anchor and its own drift rate and phase; bass widens the
     * drift amplitude.
     */
    fun ribbonCentre(index: Int, time: Float, bass: Float): Float {
        val i = index % RIBBON_COUNT
        val base = when (i) {
            0 -> 0.30f
            1 -> 0.64f
            2 -> 0.40f
            3 -> 0.55f
            else -> 0.47f
        }
        // For ribbon 2 the phase is 2.6 and the speed 0.11 per time unit; a non-finite time counts
        // as zero, leaving sin(phase).
        val phase = i * 1.3f
        val speed = i * 0.03f + 0.05f
        // Amplitude runs from 0.05 to 0.10, so with anchors from 0.30 to 0.64 a centre stays
        // within 0.20 to 0.74.
        val amp = bass.unit() * 0.05f + 0.05f
        return (sin(finite(time) * speed + phase) * amp + base)
            .coerceIn(0.12f, 0.88f)
    }

    /**
     * Worst-case summed pre-tone-mapping channel: every ribbon at full mids
     * and treble with peak gain, plus the haze floor, scaled by maximum valid
     * presence, plus the full beat accent; capped at [PRE_TONEMAP_CEIL].
     */
    fun worstCaseChannelBeforeToneMap(): Float {
        var sum = 0f
        for (i in 0 until RIBBON_COUNT) {
            sum += ribbonContribution(i, 1f, 1f) * RIBBON_PEAK_GAIN
        }
        // The haze floor is added after the peak gain, so only presence scales it.
        sum += 0.20f
        val presence = scenePresence(valid = true, energy = 1f)
        val beat = beatAccent(beatPulse = 1f, reduceMotion = false, valid = true)
        // Ribbons sum to 3.00, times 1.15 is 3.45, plus 0.20 is 3.65; times 0.92 presence plus
        // 0.10 beat gives 3.458, below the 4.0 ceiling and about 0.776 after tone mapping.
        return minOf((sum * presence) + beat, PRE_TONEMAP_CEIL)
    }

    // ── User intensity scaling ──────────────────────────────────────────────

    /** NaN-safe gain, bounded to `[0.30, 1.25]`. */
    private fun gain(g: Float): Float = if (g.isNaN()) 1.0f else g.coerceIn(0.30f, 1.25f)

    /** Presence always remains within the calm-yet-alive readability band. */
    fun intensityPresence(basePresence: Float, visualGain: Float): Float =
        (gain(visualGain) * basePresence).coerceIn(0.30f, 0.95f)

    /** Beat accent directly scales without changing tone-map role. */
    fun intensityBeat(baseBeat: Float, beatGain: Float): Float =
        (gain(beatGain) * baseBeat).coerceIn(0f, 0.13f)

    /** Reduced motion ignores the motion scale; otherwise the bounded gain scales the speed. */
    fun intensitySpeed(reduceMotion: Boolean, valid: Boolean, motionScale: Float): Float {
        val base = speedScale(reduceMotion, valid)
        // With valid false and a motion scale at the 0.30 floor, the speed is 0.15, below the 0.35
        // reduced-motion speed.
        return if (reduceMotion) base else base * gain(motionScale)
    }

    /**
     * Worst-case pre-tone-mapping channel after both intensity controls,
     * capped at [PRE_TONEMAP_CEIL].
     */
    fun worstCaseChannelWithIntensity(visualGain: Float, beatGain: Float): Float {
        var ribbons = 0f
        for (i in 0 until RIBBON_COUNT) {
            ribbons += ribbonContribution(i, 1f, 1f) * RIBBON_PEAK_GAIN
        }
        ribbons += 0.20f
        // At gain 1.25 presence would be 1.15 and clamps to 0.95; at gain 0.30 it would be 0.276
        // and lifts to 0.30.
        val presence = intensityPresence(
            scenePresence(valid = true, energy = 1f),
            visualGain,
        )
        val beat = intensityBeat(
            beatAccent(beatPulse = 1f, reduceMotion = false, valid = true),
            beatGain,
        )
        // Full gains give 3.65 × 0.95 + 0.125 = 3.5925; minimum gains give 3.65 × 0.30 + 0.03 =
        // 1.125.
        return minOf(ribbons * presence + beat, PRE_TONEMAP_CEIL)
    }
}
