package net.torlazo.radio.visualizer

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pre-allocated, allocation-free FFT analyzer for the visualizer pipeline.
 *
 * Pipeline for a window of [fftSize] mono float samples in `[-1f, 1f]`:
 *   1. RMS + peak of the raw samples.
 *   2. Apply a precomputed Hann window into the real buffer; imaginary buffer =
 *      0. (No allocation, no window recomputation.)
 *   3. In-place radix-2 Cooley–Tukey FFT using precomputed bit-reverse indices
 *      and twiddle factors.
 *   4. Convert complex bins to magnitude (sqrt(re² + im²)). Magnitude buffer is
 *      reused across calls — no per-frame allocation here.
 *   5. Average magnitudes into log-spaced frequency bands, normalized in dB.
 *
 * Threading: a single instance MUST be driven from one thread (the engine's
 * frame loop). All scratch buffers are owned by the instance.
 */
class SpectrumAnalyzer(
    private val fftSize: Int = DEFAULT_FFT_SIZE,
    private val bandCount: Int = 32,
    private val minFrequencyHz: Float = 40f,
    private val maxFrequencyHz: Float = 16_000f,
) {
    init {
        require((fftSize and (fftSize - 1)) == 0) { "fftSize must be a power of two" }
    }

    private val fftBits: Int = Integer.numberOfTrailingZeros(fftSize)
    private val binCount: Int = fftSize / 2

    private val hannWindow: FloatArray = FloatArray(fftSize) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / (fftSize - 1))).toFloat()
    }
    private val bitReverse: IntArray = IntArray(fftSize) { i ->
        Integer.reverse(i).ushr(32 - fftBits)
    }
    private val twiddleCos: FloatArray
    private val twiddleSin: FloatArray

    // Scratch buffers — owned by this analyzer and never resized.
    private val re: FloatArray = FloatArray(fftSize)
    private val im: FloatArray = FloatArray(fftSize)
    private val magnitude: FloatArray = FloatArray(binCount)
    private val bandOutput: FloatArray = FloatArray(bandCount)

    // Log-frequency band → FFT-bin index ranges (start inclusive, end inclusive).
    private val bandStartBin: IntArray = IntArray(bandCount)
    private val bandEndBin: IntArray = IntArray(bandCount)
    private var cachedSampleRateHz: Int = -1

    init {
        twiddleCos = FloatArray(binCount)
        twiddleSin = FloatArray(binCount)
        for (k in 0 until binCount) {
            // The negative angle gives the forward transform's e^(-2πik/N) factors.
            val angle = -2.0 * PI * k / fftSize
            twiddleCos[k] = cos(angle).toFloat()
            twiddleSin[k] = sin(angle).toFloat()
        }
    }

    /**
     * Analyze one window of [fftSize] mono float samples.
     *
     * The returned [SpectrumAnalysis.bands] is an internal reused buffer — do not
     * retain it across calls; copy values out if needed.
     */
    fun analyze(window: FloatArray, sampleRateHz: Int): SpectrumAnalysis {
        require(window.size == fftSize) { "window size must equal fftSize ($fftSize)" }

        // RMS + peak on raw samples.
        var sumSquares = 0f
        var peak = 0f
        for (i in 0 until fftSize) {
            val s = window[i]
            sumSquares += s * s
            val a = if (s < 0f) -s else s
            if (a > peak) peak = a
        }
        val rms = sqrt((sumSquares / fftSize).toDouble()).toFloat().safeUnit()

        // Window + load real buffer for FFT.
        for (i in 0 until fftSize) {
            re[i] = window[i] * hannWindow[i]
            im[i] = 0f
        }

        fft()

        // Magnitudes.
        for (k in 0 until binCount) {
            val mag = sqrt(re[k] * re[k] + im[k] * im[k])
            magnitude[k] = mag
        }

        ensureBandEdges(sampleRateHz)

        // Bin → band aggregation (average magnitude across the band's bins).
        for (b in 0 until bandCount) {
            val start = bandStartBin[b]
            val end = bandEndBin[b]
            var acc = 0f
            var n = 0
            for (k in start..end) {
                acc += magnitude[k]
                n += 1
            }
            val avgMag = if (n > 0) acc / n else 0f
            // Convert magnitude to a normalized 0..1 in dB-ish log scale for stable display.
            bandOutput[b] = normalizeDb(avgMag)
        }

        return SpectrumAnalysis(bands = bandOutput, rms = rms, peak = peak.safeUnit())
    }

    // -----------------------------------------------------------------
    // Radix-2 Cooley–Tukey, in-place, precomputed everything.
    // -----------------------------------------------------------------
    private fun fft() {
        // Bit-reverse permute.
        for (i in 0 until fftSize) {
            val j = bitReverse[i]
            // Swapping only when j > i exchanges each pair once; a second swap would undo it.
            if (j > i) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }

        // Butterflies.
        var size = 2
        while (size <= fftSize) {
            val half = size / 2
            // Stride into the half-size twiddle table. Size 2 uses only entry 0 and size fftSize
            // uses every entry; k*tableStep stays below binCount.
            val tableStep = fftSize / size
            var i = 0
            while (i < fftSize) {
                var k = 0
                while (k < half) {
                    val wr = twiddleCos[k * tableStep]
                    val wi = twiddleSin[k * tableStep]
                    val aIndex = i + k
                    val bIndex = i + k + half
                    val tr = wr * re[bIndex] - wi * im[bIndex]
                    val ti = wr * im[bIndex] + wi * re[bIndex]
                    val rAi = re[aIndex]
                    val iAi = im[aIndex]
                    re[bIndex] = rAi - tr
                    im[bIndex] = iAi - ti
                    re[aIndex] = rAi + tr
                    im[aIndex] = iAi + ti
                    k += 1
                }
                i += size
            }
            size = size shl 1
        }
    }

    private fun ensureBandEdges(sampleRateHz: Int) {
        // Rates below 8 kHz are treated as 8 kHz. Band edges are recomputed only when the clamped
        // rate changes.
        val rate = sampleRateHz.coerceAtLeast(8000)
        if (rate == cachedSampleRateHz) return
        cachedSampleRateHz = rate

        val nyquist = rate / 2f
        // The top edge is kept below Nyquist and above the bottom edge. 16000 Hz stays as is at
        // 44.1 kHz but becomes 3999 Hz at 8 kHz.
        val max = maxFrequencyHz.coerceAtMost(nyquist - 1f).coerceAtLeast(minFrequencyHz + 1f)
        val min = minFrequencyHz.coerceAtLeast(1f)

        val logMin = ln(min.toDouble())
        val logMax = ln(max.toDouble())

        // Starts at bin 1 so the DC bin 0 never enters a band.
        var prevEndBin = 1
        for (b in 0 until bandCount) {
            val fraction = (b + 1).toDouble() / bandCount
            val f1 = exp((logMax - logMin) * fraction + logMin)
            // Edge frequency to bin: 16000 Hz at 44.1 kHz with 1024 points gives bin 371, at about
            // 43 Hz per bin.
            var endBin = ((fftSize * f1 / rate).toInt()).coerceIn(1, binCount - 1)
            // Guard against degenerate start > end on low bands.
            if (endBin < prevEndBin) endBin = prevEndBin
            val startBin = prevEndBin
            bandStartBin[b] = startBin
            bandEndBin[b] = endBin
            // Capped at the last bin, so once bins run out the top bands all read bin binCount-1.
            prevEndBin = (endBin + 1).coerceAtMost(binCount - 1)
        }
    }

    private fun normalizeDb(magnitudeAvg: Float): Float {
        // Convert magnitude to dB-ish: 20*log10(mag). Then map DB_FLOOR..DB_CEIL to 0..1.
        val db = 20f * log10((DB_EPSILON + magnitudeAvg).toDouble()).toFloat()
        // -10 dB maps to 0 and 50 dB to 1. An average magnitude of 10 gives 20 dB, which maps to
        // 0.5.
        val normalized = (db - DB_FLOOR) / (DB_CEIL - DB_FLOOR)
        return normalized.safeUnit()
    }

    private fun Float.safeUnit(): Float = if (isNaN() || isInfinite()) 0f else coerceIn(0f, 1f)

    companion object {
        const val DEFAULT_FFT_SIZE = 1024
        private const val DB_FLOOR = -10f
        private const val DB_CEIL = 50f
        private const val DB_EPSILON = 1e-6f
    }
}
