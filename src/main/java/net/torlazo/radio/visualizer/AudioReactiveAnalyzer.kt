/*
 * Turns each block of spectrum magnitudes, PCM samples and RMS/peak into an AudioReactiveFrame of
 * bounded, smoothed values. update detects onsets from positive spectral flux against a running
 * average, then eases the bass, mids, treble and energy envelopes toward their new targets. decay
 * eases the same state toward zero and clears the flux history, and reset zeroes everything. Band
 * bin ranges are derived from log-spaced band centers and cached per sample rate by ensureRanges,
 * which both public paths that need them call first.
 */
package net.torlazo.radio.visualizer

import kotlin.math.ln

/**
 * Interprets raw analyzer output (spectrum + waveform) into a normalized [AudioReactiveFrame].
 *
 * Bands are split by the actual perceived frequency of each spectrum bin (logarithmic), not by
 * raw bin order, so "bass / mids / treble" mean what they say regardless of the stream's sample
 * rate. Everything is smoothed and bounded so values never spike, invert, or exceed their ranges.
 *
 * Not thread-safe.
 */
class AudioReactiveAnalyzer(
    private val bandCount: Int = AudioReactiveFrame.SPECTRUM_BINS,
    private val minFrequencyHz: Float = 40f,
    private val maxFrequencyHz: Float = 16_000f,
    private val refractoryMs: Long = 200L,
    private val fluxThreshold: Float = 1.6f,
    private val silenceGateRms: Float = 0.012f,
) {
    // state
    private val prevRaw = FloatArray(bandCount)
    private var fluxAvg = 0f
    private var bassS = 0f
    private var midsS = 0f
    private var trebleS = 0f
    private var energyS = 0f
    private var onsetPulse = 0f
    private var beatPulse = 0f
    /**
     * Starting far in the past lets the first onset pass the refractory check, and the quartering
     * leaves room for nowMs minus this value to stay within Long range for ordinary clock values.
     */
    private var lastOnsetMs = Long.MIN_VALUE / 4

    // recompute perceptual bin ranges only when the sample rate changes
    private var cachedRate = -1
    private var bassRange = 0 until 1
    private var midsRange = 1 until 2
    private var trebleRange = 2 until 3

    /**
     * This buffer is reused on every call, and frames get a copy so later updates don't change
     * earlier frames.
     */
    private val wf = FloatArray(AudioReactiveFrame.WAVEFORM_SAMPLES)

    fun reset() {
        prevRaw.fill(0f)
        fluxAvg = 0f
        bassS = 0f; midsS = 0f; trebleS = 0f; energyS = 0f
        onsetPulse = 0f; beatPulse = 0f
        lastOnsetMs = Long.MIN_VALUE / 4
        cachedRate = -1
    }

    /** The bin ranges used for bass / mids / treble at [sampleRateHz]. */
    fun bandRangesFor(sampleRateHz: Int): Triple<IntRange, IntRange, IntRange> {
        ensureRanges(sampleRateHz)
        return Triple(bassRange, midsRange, trebleRange)
    }

    /**
     * Analyze one audio block.
     * @param rawBands      spectrum magnitudes [0,1]
     * @param smoothedBands display-smoothed spectrum (used for the output spectrum)
     * @param window        raw PCM window in [-1,1]
     * @param dtSeconds     time since last update
     */
    fun update(
        rawBands: FloatArray,
        smoothedBands: List<Float>,
        rms: Float,
        peak: Float,
        window: FloatArray,
        sampleRateHz: Int,
        dtSeconds: Float,
        nowMs: Long,
    ): AudioReactiveFrame {
        ensureRanges(sampleRateHz)
        // Capping dt at 0.5 s keeps a long stall from being treated as one huge smoothing step.
        val dt = dtSeconds.coerceIn(0f, 0.5f)
        val safeRms = safeUnit(rms)

        // --- spectral flux onset --------------------------------------------------------
        var flux = 0f
        for (i in 0 until bandCount) {
            val cur = safeUnit(rawBands[i])
            val d = cur - prevRaw[i]
            if (d > 0f) flux += d
            prevRaw[i] = cur
        }
        // The average is updated before the comparison, so the current flux is already included in
        // it: with fluxAvg 0.1 after the update, an onset needs flux above 0.1601.
        fluxAvg += (flux - fluxAvg) * 0.15f
        val silent = safeRms < silenceGateRms
        val canTrigger = nowMs - lastOnsetMs >= refractoryMs
        // The 0.02 floor stops tiny rises after near-silence from counting as onsets, even when
        // the running average is close to zero.
        val onset = !silent && canTrigger && flux > 0.02f && flux > fluxAvg * fluxThreshold + 1e-4f
        if (onset) {
            lastOnsetMs = nowMs
            onsetPulse = 1f
            beatPulse = 1f
        } else {
            onsetPulse = decayTo(onsetPulse, 0f, dt, 12f)
            beatPulse = decayTo(beatPulse, 0f, dt, 2.6f)
        }

        // --- perceptual band envelopes (attack fast, release slower) --------------------
        bassS = envelope(bassS, meanRange(rawBands, bassRange), dt, attack = 20f, release = 4.5f)
        midsS = envelope(midsS, meanRange(rawBands, midsRange), dt, attack = 16f, release = 4f)
        trebleS = envelope(trebleS, meanRange(rawBands, trebleRange), dt, attack = 22f, release = 5f)
        energyS = envelope(energyS, (safeRms * 1.6f).coerceIn(0f, 1f), dt, attack = 10f, release = 3f)

        downsample(window, wf)

        return AudioReactiveFrame(
            timestampNanos = nowMs * 1_000_000L,
            valid = !silent,
            rms = safeRms,
            peak = safeUnit(peak),
            energy = safeUnit(energyS),
            bass = safeUnit(bassS),
            mids = safeUnit(midsS),
            treble = safeUnit(trebleS),
            onset = safeUnit(onsetPulse),
            beatPulse = safeUnit(beatPulse),
            spectrum = FloatArray(bandCount) { i -> safeUnit(smoothedBands.getOrElse(i) { 0f }) },
            waveform = wf.copyOf(),
        )
    }

    /** Decay-only frame that eases all envelopes toward zero. */
    fun decay(dtSeconds: Float, smoothedBands: List<Float>, nowMs: Long): AudioReactiveFrame {
        val dt = dtSeconds.coerceIn(0f, 0.5f)
        bassS = decayTo(bassS, 0f, dt, 4f)
        midsS = decayTo(midsS, 0f, dt, 4f)
        trebleS = decayTo(trebleS, 0f, dt, 4f)
        energyS = decayTo(energyS, 0f, dt, 3f)
        onsetPulse = 0f
        beatPulse = decayTo(beatPulse, 0f, dt, 3f)
        prevRaw.fill(0f)
        // The running average shrinks instead of being zeroed, so an onset after a short gap still
        // needs a somewhat larger rise.
        fluxAvg *= 0.9f
        wf.fill(0f)
        return AudioReactiveFrame(
            timestampNanos = nowMs * 1_000_000L,
            valid = false,
            rms = 0f,
            peak = 0f,
            energy = safeUnit(energyS),
            bass = safeUnit(bassS),
            mids = safeUnit(midsS),
            treble = safeUnit(trebleS),
            onset = 0f,
            beatPulse = safeUnit(beatPulse),
            spectrum = FloatArray(bandCount) { i -> safeUnit(smoothedBands.getOrElse(i) { 0f }) },
            waveform = wf.copyOf(),
        )
    }

    // --- internals ---------------------------------------------------------------------

    private fun ensureRanges(sampleRateHz: Int) {
        // The 8000 floor keeps the Nyquist frequency at 4000 Hz or more, so the clamp on top
        // always has room above minFrequencyHz.
        val rate = sampleRateHz.coerceAtLeast(8_000)
        if (rate == cachedRate) return
        cachedRate = rate
        val nyquist = rate / 2f
        val top = maxFrequencyHz.coerceAtMost(nyquist - 1f).coerceAtLeast(minFrequencyHz + 1f)
        val bottom = minFrequencyHz.coerceAtLeast(1f)
        val logLo = ln(bottom.toDouble())
        val logHi = ln(top.toDouble())
        // Band centers are evenly spaced in ln(Hz). With the defaults at 44100 Hz, the span is ln
        // 40 to ln 16000, a step of about 0.187 per band, so band 0 centers near 44 Hz.
        fun centerHz(b: Int): Double = kotlin.math.exp(logLo + (logHi - logLo) * (b + 0.5) / bandCount)
        fun rangeFor(fromHz: Float, toHz: Float): IntRange {
            var a = -1
            var z = -1
            for (b in 0 until bandCount) {
                val c = centerHz(b)
                if (c >= fromHz && c <= toHz) {
                    if (a < 0) a = b
                    z = b
                }
            }
            // When no center falls inside the span, the range falls back to band 0 rather than
            // being empty.
            return if (a in 0..z) a..z else 0..0
        }
        // With the defaults at 44100 Hz, this gives bass 0..6, mids 7..20 and treble 21..29, and
        // bands 30 and 31 (above about 12 kHz) belong to none.
        bassRange = rangeFor(20f, 160f)
        midsRange = rangeFor(160f, 2_000f)
        trebleRange = rangeFor(2_000f, 12_000f.coerceAtMost(nyquist))
        // keep ranges ordered and non-overlapping even on small bandCount
        if (midsRange.first <= bassRange.last) {
            val start = (bassRange.last + 1).coerceAtMost(bandCount - 1)
            midsRange = start..maxOf(midsRange.last, start)
        }
        if (trebleRange.first <= midsRange.last) {
            val start = (midsRange.last + 1).coerceAtMost(bandCount - 1)
            trebleRange = start..maxOf(trebleRange.last, start)
        }
    }

    private fun meanRange(bands: FloatArray, range: IntRange): Float {
        var acc = 0f
        var n = 0
        for (i in range) {
            // Indices outside the array are skipped, so a range wider than the bands array
            // averages only the bins that exist.
            if (i in bands.indices) { acc += safeUnit(bands[i]); n++ }
        }
        return if (n > 0) (acc / n).coerceIn(0f, 1f) else 0f
    }

    /** Block-average PCM down to [out] size in [-1,1]. */
    private fun downsample(window: FloatArray, out: FloatArray) {
        if (window.isEmpty()) { out.fill(0f); return }
        val n = window.size
        val target = out.size
        // Trailing samples past target*block are dropped. For example, 1000 samples give blocks of
        // 7 and use 896, while a window shorter than 128 gives blocks of 1 and leaves the tail
        // slots at 0.
        val block = (n / target).coerceAtLeast(1)
        for (i in 0 until target) {
            val s = i * block
            var acc = 0f
            var cnt = 0
            var k = s
            while (cnt < block && k < n) { acc += window[k].let { v -> if (v.isNaN() || v.isInfinite()) 0f else v }; cnt++; k++ }
            out[i] = if (cnt > 0) (acc / cnt).coerceIn(-1f, 1f) else 0f
        }
    }

    private fun envelope(value: Float, target: Float, dt: Float, attack: Float, release: Float): Float {
        val t = safeUnit(target)
        // The attack rate is used while rising or level and the release rate while falling, so
        // peaks register quickly and fade slowly.
        val rate = if (t >= value) attack else release
        return approach(value, t, dt, rate)
    }

    private fun decayTo(value: Float, target: Float, dt: Float, rate: Float): Float =
        approach(value, target, dt, rate)

    private fun approach(value: Float, target: Float, dt: Float, ratePerSecond: Float): Float {
        // Moving a fraction rate*dt of the gap per step is a linear approximation that caps at 1:
        // rate 20 with dt 0.016 gives 0.32, so 0 moves toward 1 and lands at 0.32.
        val a = (ratePerSecond * dt).coerceIn(0f, 1f)
        val next = value + (target - value) * a
        // A non-finite result snaps to the clamped target instead of carrying NaN into later
        // steps.
        return if (next.isNaN() || next.isInfinite()) target.coerceIn(0f, 1f) else next.coerceIn(0f, 1f)
    }

    private fun safeUnit(v: Float) = if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)
}
