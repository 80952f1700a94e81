package net.torlazo.radio.visualizer

/** Result of a single FFT analysis pass. */
data class SpectrumAnalysis(
    /** Per-band normalized magnitude 0f..1f with [SpectrumAnalyzer.bandCount] entries. */
    val bands: FloatArray,
    /** RMS of the analysed window. 0f..1f. */
    val rms: Float,
    /** Peak absolute amplitude of the analysed window. 0f..1f. */
    val peak: Float,
)
