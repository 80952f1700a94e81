package net.torlazo.radio.visualizer

/**
 * One fully-analyzed, immutable audio frame. Scalars are normalized to [0,1], the waveform to
 * [-1,1], and nothing is NaN/Infinity.
 */
class AudioReactiveFrame(
    val timestampNanos: Long,
    /** False when the audio is silent or no fresh samples were analyzed. */
    val valid: Boolean,
    val rms: Float,
    val peak: Float,
    /** Smoothed overall loudness. */
    val energy: Float,
    /** Low / mid / high band energies (smoothed). */
    val bass: Float,
    val mids: Float,
    val treble: Float,
    /** Transient spike intensity — decays fast after a detected onset. */
    val onset: Float,
    /** Slower pulse set on each detected onset. */
    val beatPulse: Float,
    val spectrum: FloatArray,
    val waveform: FloatArray,
) {
    companion object {
        /**
         * Default analyzer band count. A frame from an analyzer built with another bandCount
         * carries a spectrum of that length instead.
         */
        const val SPECTRUM_BINS = 32
        /**
         * The analyzer downsamples into a buffer of this size, so every waveform it emits has this
         * length.
         */
        const val WAVEFORM_SAMPLES = 128

        /** Zero/idle frame. */
        val Idle: AudioReactiveFrame = AudioReactiveFrame(
            timestampNanos = 0L,
            valid = false,
            rms = 0f, peak = 0f, energy = 0f,
            bass = 0f, mids = 0f, treble = 0f,
            onset = 0f, beatPulse = 0f,
            spectrum = FloatArray(SPECTRUM_BINS) { 0.03f },
            waveform = FloatArray(WAVEFORM_SAMPLES),
        )
    }
}
