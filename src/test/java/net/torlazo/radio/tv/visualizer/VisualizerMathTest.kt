/*
 * Checks the stateless math for the retro scope, the infinite grid and the solar flare shader
 * against hand-computed values. The inputs include NaN, infinity and empty arrays, and each result
 * must be finite and within the expected bounds.
 */
package net.torlazo.radio.tv.visualizer

import org.junit.Assert.assertEquals
import org.junit.Test

/** The canvas and shader math objects answer by their formulas, bounded for broken input. */
class VisualizerMathTest {
    /**
     * Every float comparison allows a difference of up to 1e-5.
     */
    private val eps = 1e-5f

    @Test
    fun retroScopeMath() {
        // Five samples, so a position in 0..1 spans indices 0..4.
        val wave = floatArrayOf(-1f, 0f, 0.5f, 1f, Float.NaN)
        assertEquals(-1f, RetroScopeMath.sampleAt(wave, 0f), eps)
        // 0.375 × 4 = 1.5, which falls midway between the samples 0 and 0.5.
        assertEquals(0.25f, RetroScopeMath.sampleAt(wave, 0.375f), eps) // halfway between 0 and 0.5
        // Position 1 lands on index 4, the NaN sample.
        assertEquals(0f, RetroScopeMath.sampleAt(wave, 1f), eps) // NaN sample reads as 0
        // A NaN position reads the first sample, and an empty array reads 0.
        assertEquals(-1f, RetroScopeMath.sampleAt(wave, Float.NaN), eps)
        assertEquals(0f, RetroScopeMath.sampleAt(FloatArray(0), 0.5f), eps)

        // A largest magnitude of 0.6 gives a gain of 1.5. A peak of 0.1 is held at 3, a 0.01 peak
        // stays at 1, and full scale stays at 1.
        assertEquals(1.5f, RetroScopeMath.autoGain(floatArrayOf(0.1f, -0.6f)), eps)
        assertEquals(3f, RetroScopeMath.autoGain(floatArrayOf(0.1f)), eps)
        assertEquals(1f, RetroScopeMath.autoGain(floatArrayOf(0.01f)), eps) // noise is not lifted
        assertEquals(1f, RetroScopeMath.autoGain(floatArrayOf(1f)), eps)
        // Moving from 1 toward 2 with 0.1 is expected to give 1.15.
        assertEquals(1.15f, RetroScopeMath.smoothGain(1f, 2f, 0.1f), eps)
        // With 0.1, smoothing from 0 toward 1 is expected to reach 0.4. With 1, it stops at the
        // target and does not overshoot.
        assertEquals(0.4f, RetroScopeMath.smoothAmplitude(0f, 1f, 0.1f), eps)
        assertEquals(1f, RetroScopeMath.smoothAmplitude(0.5f, 1f, 1f), eps) // no overshoot

        assertEquals(1.0f, RetroScopeMath.amplitudeGain(0.5f, 1f), eps)
        assertEquals(1.5f, RetroScopeMath.amplitudeGain(1f, 1.25f), eps)
        assertEquals(2f, RetroScopeMath.lineWeight(0.5f, Float.NaN), eps)
        assertEquals(0.45f, RetroScopeMath.sceneOpacity(Float.NaN), eps)
        assertEquals(1f, RetroScopeMath.sceneOpacity(2f), eps)
        assertEquals(0.6f, RetroScopeMath.gridAccent(0.6f, reduceMotion = false), eps)
        assertEquals(0f, RetroScopeMath.gridAccent(0.6f, reduceMotion = true), eps)
    }

    @Test
    fun infiniteGridAndSolarFlareMath() {
        // Negative indices and fractional offsets must still give row values in range.
        assertEquals(8.5f, InfiniteGridMath.rowIndex(-3, 0.5f), eps)
        assertEquals(0.5f, InfiniteGridMath.rowDepthFraction(3.2f), eps)
        assertEquals(0.5f, InfiniteGridMath.rowFade(1.1f), eps)
        assertEquals(800f, InfiniteGridMath.columnX(8, 1700f, 0f, 1f), eps)
        // An infinite input gives a bounded speed of 0.25.
        assertEquals(0.25f, InfiniteGridMath.scrollSpeed(Float.POSITIVE_INFINITY), eps)
        assertEquals(0f, InfiniteGridMath.beatScan(1f, reduceMotion = true), eps)

        assertEquals(0.28f, SolarFlareShaderMath.coreRadius(0.5f), eps)
        // A NaN level falls back to a radius of 0.24, while a level of 0.5 gives 0.28.
        assertEquals(0.24f, SolarFlareShaderMath.coreRadius(Float.NaN), eps)
        assertEquals(22f, SolarFlareShaderMath.granulation(1f), eps)
    }
}
