/*
 * Eases visualizer levels toward targets across calls, keeping per-band, rms and peak state and
 * returning a fresh frame each time. update chases audio targets, with rising bands at the attack
 * rate and falling ones at the decay rate. decayToIdle drifts every level to the idle floor or
 * zero, while reset snaps there at once.
 */
package net.torlazo.radio.visualizer

class VisualizerSmoothing(
    private val bandCount: Int = VisualizerFrame.BAND_COUNT,
    private val attackPerSecond: Float = 18f,
    private val decayPerSecond: Float = 4.2f,
    private val idleLevel: Float = VisualizerFrame.IDLE_LEVEL
) {
    private val current = FloatArray(bandCount) { idleLevel }
    private var currentRms: Float = 0f
    private var currentPeak: Float = 0f

    fun update(
        targetBands: FloatArray,
        targetRms: Float,
        targetPeak: Float,
        dtSeconds: Float
    ): VisualizerFrame {
        // Capping dt stops one long stall from acting like many frames at once.
        val dt = dtSeconds.coerceIn(0f, MAX_DT_SECONDS)
        // targetBands needs at least bandCount entries, and any extra entries are ignored.
        for (index in current.indices) {
            val target = targetBands[index].coerceIn(0f, 1f)
            val rate = if (target >= current[index]) attackPerSecond else decayPerSecond
            current[index] = approach(current[index], target, dt, rate)
        }
        // Rms and peak use the attack rate whether they are rising or falling.
        currentRms = approach(currentRms, targetRms.coerceIn(0f, 1f), dt, attackPerSecond)
        currentPeak = approach(currentPeak, targetPeak.coerceIn(0f, 1f), dt, attackPerSecond)
        return snapshot(VisualizerMode.Active)
    }

    fun decayToIdle(dtSeconds: Float): VisualizerFrame {
        val dt = dtSeconds.coerceIn(0f, MAX_DT_SECONDS)
        for (index in current.indices) {
            current[index] = approach(current[index], idleLevel, dt, decayPerSecond)
        }
        currentRms = approach(currentRms, 0f, dt, decayPerSecond)
        currentPeak = approach(currentPeak, 0f, dt, decayPerSecond)
        return snapshot(VisualizerMode.Idle)
    }

    fun reset() {
        current.fill(idleLevel)
        currentRms = 0f
        currentPeak = 0f
    }

    private fun snapshot(mode: VisualizerMode): VisualizerFrame {
        return VisualizerFrame(
            bands = current.toList(),
            rms = currentRms,
            peak = currentPeak,
            mode = mode
        )
    }

    // Moves value toward target by a rate-scaled fraction, clamped to [0, 1].
    private fun approach(value: Float, target: Float, dtSeconds: Float, ratePerSecond: Float): Float {
        // At 60 fps alpha is 18/60 = 0.3 on attack and 4.2/60 = 0.07 on decay, so a band going
        // from 0 to 1 reaches 0.3 after one frame.
        val alpha = (ratePerSecond * dtSeconds).coerceIn(0f, 1f)
        val next = value + (target - value) * alpha
        return if (next.isNaN() || next.isInfinite()) target.coerceIn(0f, 1f) else next.coerceIn(0f, 1f)
    }

    companion object {
        private const val MAX_DT_SECONDS = 0.5f
    }
}
