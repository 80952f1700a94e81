package net.torlazo.radio.tv.visualizer

import kotlin.math.abs

/**
 * Pure, Android-free mapping helpers for the Retro Scope visualization.
 *
 * Collects the numeric rules for the oscilloscope trace (waveform sampling, auto-gain and
 * amplitude easing), its line weight and the beat-lit grid so they can be verified in plain JVM
 * unit tests. Every value stays finite for NaN/Infinite/zero/negative input and within its own
 * bounded range.
 */
object RetroScopeMath {

    /**
     * NaN and ±Infinity become 0 before any clamp, since coerceIn keeps NaN.
     */
    private fun finite(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v

    private fun unit(v: Float): Float = finite(v).coerceIn(0f, 1f)

    /** A NaN gain falls back to the neutral scale 1; anything else is clamped
     * to [0.3, 1.25]. */
    private fun gain(g: Float): Float = if (g.isNaN()) 1f else g.coerceIn(0.3f, 1.25f)

    /** Moves [current] a fraction rate·dt (capped at 1) of the way to [target]. */
    private fun ease(current: Float, target: Float, dt: Float, rate: Float): Float {
        val factor = (rate * finite(dt)).coerceIn(0f, 1f)
        return finite(current) + (finite(target) - finite(current)) * factor
    }

    // region waveform --------------------------------------------------------

    /**
     * Waveform value at the horizontal fraction [x] (0 = first sample, 1 = last), linearly
     * interpolated between the two nearest samples and clamped to [-1, 1]. An empty waveform
     * reads as 0; a NaN x counts as 0.
     */
    fun sampleAt(waveform: FloatArray, x: Float): Float {
        if (waveform.isEmpty()) return 0f
        if (waveform.size == 1) return finite(waveform[0]).coerceIn(-1f, 1f)
        // With 128 samples, x 0.5 lands at 63.5 and averages samples 63 and 64.
        val pos = unit(x) * (waveform.size - 1)
        val i = pos.toInt().coerceAtMost(waveform.size - 2)
        val frac = pos - i
        val a = finite(waveform[i])
        val b = finite(waveform[i + 1])
        return (a + (b - a) * frac).coerceIn(-1f, 1f)
    }

    /**
     * Auto-gain target: lifts a quiet waveform so its peak reaches [AUTO_GAIN_TARGET_PEAK],
     * within [1, MAX_AUTO_GAIN]. Loud waveforms keep the neutral 1; a waveform whose peak is
     * below [AUTO_GAIN_NOISE_FLOOR] (silence or noise) is not lifted either.
     */
    fun autoGain(waveform: FloatArray): Float {
        var peak = 0f
        for (v in waveform) {
            val a = abs(finite(v))
            if (a > peak) peak = a
        }
        if (peak < AUTO_GAIN_NOISE_FLOOR) return 1f
        // Peak 0.2 gives 0.9 / 0.2 = 4.5, capped at 3; peak 0.6 gives 1.5.
        return (AUTO_GAIN_TARGET_PEAK / peak).coerceIn(1f, MAX_AUTO_GAIN)
    }

    /** Eases the applied auto-gain toward [target] at [GAIN_RATE] per second, slowly enough that
     * the trace does not pump with every note. */
    fun smoothGain(current: Float, target: Float, dt: Float): Float =
        ease(current, target, dt, GAIN_RATE).coerceIn(0f, MAX_AUTO_GAIN)

    /** Eases the trace scale toward [target] (1 while audio is valid, 0 otherwise) at
     * [AMPLITUDE_RATE] per second, fading the waveform in and out. Kept within [0, 1]. */
    fun smoothAmplitude(current: Float, target: Float, dt: Float): Float =
        ease(current, target, dt, AMPLITUDE_RATE).coerceIn(0f, 1f)

    /**
     * Trace amplitude multiplier: 0.8 in silence, rising to 1.2 with the bass, scaled by the
     * clamped visual gain. Kept within [0.3, 1.5].
     */
    fun amplitudeGain(bass: Float, visualGain: Float): Float =
        ((AMPLITUDE_FLOOR + unit(bass) * AMPLITUDE_RANGE) * gain(visualGain)).coerceIn(0.3f, 1.5f)

    /**
     * Base stroke width of the trace in px: 1.5 in silence, thickening to 2.5 with the bass,
     * scaled by the clamped visual gain. Kept within [1, 3].
     */
    fun lineWeight(bass: Float, visualGain: Float): Float =
        ((LINE_WEIGHT_FLOOR + unit(bass) * LINE_WEIGHT_RANGE) * gain(visualGain)).coerceIn(1f, 3f)

    // endregion

    // region light -----------------------------------------------------------

    /** Scene opacity: a 0.45 floor so the trace never vanishes, rising with energy up to 1. */
    fun sceneOpacity(energy: Float): Float =
        (OPACITY_FLOOR + unit(energy) * (1f - OPACITY_FLOOR)).coerceIn(OPACITY_FLOOR, 1f)

    /** Grid/baseline accent lit by the beat pulse (0..1); off under reduced motion. */
    fun gridAccent(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else unit(beatPulse)

    // endregion

    // region internal --------------------------------------------------------

    private const val AUTO_GAIN_TARGET_PEAK: Float = 0.9f
    private const val AUTO_GAIN_NOISE_FLOOR: Float = 0.02f
    private const val MAX_AUTO_GAIN: Float = 3f
    private const val GAIN_RATE: Float = 1.5f
    private const val AMPLITUDE_RATE: Float = 4f
    private const val AMPLITUDE_FLOOR: Float = 0.8f
    private const val AMPLITUDE_RANGE: Float = 0.4f
    private const val LINE_WEIGHT_FLOOR: Float = 1.5f
    private const val LINE_WEIGHT_RANGE: Float = 1f
    private const val OPACITY_FLOOR: Float = 0.45f

    // endregion
}
