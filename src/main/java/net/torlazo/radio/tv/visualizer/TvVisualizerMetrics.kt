package net.torlazo.radio.tv.visualizer

import java.util.concurrent.atomic.AtomicLong

/**
 * Lightweight, process-wide observability for the TV visualizer.
 *
 * Kept dependency-free (atomics only) so recording a frame is cheap and
 * safe to call from a render thread.
 */
internal object TvVisualizerMetrics {
    /** Analyzer update rate (updates per second). */
    const val analyzerUpdateHz: Int = 25

    /** A frame longer than this (20 ms) counts as a slow frame. */
    private const val SLOW_FRAME_NANOS = 20_000_000L

    private val frames = AtomicLong(0L)
    private val totalNanos = AtomicLong(0L)
    private val slowFrames = AtomicLong(0L)
    private val maxNanos = AtomicLong(0L)

    /** The renderer drawing path currently in use. */
    @Volatile
    var renderPath: String = "none"

    /** True when the GLES path failed and a fallback renderer took over. */
    @Volatile
    var shaderFallback: Boolean = false

    /** The id of the GLES preset currently driving the surface. */
    @Volatile
    var activePresetId: String = ""
        private set

    fun setActivePreset(id: String) {
        activePresetId = id
    }

    /** Record one frame's CPU-side draw cost in nanoseconds (call from a render thread). */
    fun recordFrame(nanos: Long) {
        // Zero or negative durations are dropped so they can't skew the average or the frame
        // count.
        if (nanos <= 0L) return
        frames.incrementAndGet()
        totalNanos.addAndGet(nanos)
        if (nanos > SLOW_FRAME_NANOS) slowFrames.incrementAndGet()
        var currentMax = maxNanos.get()
        // Retries until this frame is stored or another thread has stored a larger max. A plain
        // set could overwrite a concurrent larger value.
        while (nanos > currentMax && !maxNanos.compareAndSet(currentMax, nanos)) {
            currentMax = maxNanos.get()
        }
    }

    /**
     * Each field is cleared separately, not in one atomic step.
     */
    fun reset() {
        frames.set(0L)
        totalNanos.set(0L)
        slowFrames.set(0L)
        maxNanos.set(0L)
        renderPath = "none"
        shaderFallback = false
        activePresetId = ""
    }

    val frameCount: Long get() = frames.get()

    val avgFrameMs: Float
        get() {
            val count = frames.get()
            // Uses integer nanosecond division before converting: 45,000,000 ns over 3 frames
            // gives 15.0 ms.
            return if (count == 0L) 0f else (totalNanos.get() / count) / 1_000_000f
        }

    val maxFrameMs: Float get() = maxNanos.get() / 1_000_000f

    val slowFrameCount: Long get() = slowFrames.get()
}
