/*
 * Holds one frame's band levels, rms and peak; Idle fills 32 bands with the idle floor and zeroes
 * rms and peak.
 */
package net.torlazo.radio.visualizer

data class VisualizerFrame(
    val bands: List<Float>,
    val rms: Float,
    val peak: Float,
    val mode: VisualizerMode
) {
    companion object {
        const val BAND_COUNT = 32
        const val IDLE_LEVEL = 0.03f

        val Idle = VisualizerFrame(
            bands = List(BAND_COUNT) { IDLE_LEVEL },
            rms = 0f,
            peak = 0f,
            mode = VisualizerMode.Idle
        )
    }
}
