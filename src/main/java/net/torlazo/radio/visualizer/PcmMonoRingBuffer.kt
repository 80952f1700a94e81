package net.torlazo.radio.visualizer

/**
 * Single-producer / single-consumer mono ring buffer of float samples.
 *
 * The producer is the ExoPlayer audio thread (inside the tee AudioProcessor);
 * the consumer is the engine's frame loop coroutine. No locking is used —
 * counters are written via `@Volatile` and the buffer content is owned by the
 * producer between counter advances. Snapshot readers may observe a slight
 * skew (one in-flight write), which is acceptable for visualization sampling.
 *
 * Overrun behaviour: if the producer overruns the consumer, samples are simply
 * overwritten — the consumer always sees a contiguous, recent window.
 */
class PcmMonoRingBuffer(private val capacity: Int) {
    private val buffer = FloatArray(capacity)
    /**
     * Monotonic count of all samples written. A sample's slot is this count modulo capacity.
     */
    @Volatile private var totalWritten: Long = 0L

    /**
     * Append [count] samples from [source] (starting at index 0). Producer thread.
     */
    fun write(source: FloatArray, count: Int) {
        if (count <= 0) return
        var wp = totalWritten
        var i = 0
        while (i < count) {
            // If count exceeds capacity, later samples in this call overwrite earlier ones.
            buffer[(wp % capacity).toInt()] = source[i]
            wp += 1L
            i += 1
        }
        // Publish the new write position in one volatile store.
        totalWritten = wp
    }

    /**
     * Copy the most recent [windowSize] samples into [dest]. Consumer thread.
     * Returns true only if at least [windowSize] samples have been written so far;
     * the caller should supply an array of at least [windowSize] elements.
     */
    fun snapshotLatest(windowSize: Int, dest: FloatArray): Boolean {
        val wp = totalWritten
        if (wp < windowSize) return false
        // With 5000 written and window 1024, this copies positions 3976..4999, each taken modulo
        // capacity.
        val start = wp - windowSize
        for (i in 0 until windowSize) {
            dest[i] = buffer[((start + i) % capacity).toInt()]
        }
        return true
    }

    fun reset() {
        // Old contents stay in the array but are unreachable, because a window is returned only
        // after windowSize new writes cover it.
        totalWritten = 0L
    }
}
