package net.torlazo.radio.visualizer

import android.media.AudioFormat
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Shared audio visualizer engine.
 *
 * Architecture (end-to-end):
 *
 *   ExoPlayer audio renderer
 *     → TeeAudioProcessor tees PCM frames into [audioBufferSink] (duplicated view,
 *       decodes packed 16-bit / float, downmixes to mono into a scratch slice)
 *       → [PcmMonoRingBuffer] (producer: audio thread; consumer: engine loop)
 *         → [SpectrumAnalyzer] (Hann → FFT → log bands, on latest window)
 *           → [VisualizerSmoothing]
 *             → [_frame] StateFlow<VisualizerFrame>.
 *
 * Threading model:
 *   - [audioBufferSink] callbacks may run on the ExoPlayer playback thread. They
 *     touch only the ring buffer + a few `@Volatile` scalars. No allocation in the
 *     steady state (the scratch buffer is flushed to the ring whenever it fills).
 *   - The engine loop is a tiny coroutine on the caller-provided scope. Only
 *     this loop calls into [analyzer] and [smoothing]; they are therefore
 *     single-threaded and need no locking.
 *
 * Resource-aware pause/resume:
 *   - Loop runs only when `enabled && consumerCount > 0`. When disabled, no ticks
 *     happen, FFT work stops, and the StateFlow holds the idle [VisualizerFrame].
 *     Resuming flips a flag and the loop restarts; ExoPlayer is untouched.
 */
class AudioVisualizerEngine(
    private val scope: CoroutineScope,
    private val clock: Clock = SystemClock,
    private val fftSize: Int = SpectrumAnalyzer.DEFAULT_FFT_SIZE,
    private val frameIntervalMs: Long = 1_000L / 25L,
    private val staleTimeoutMs: Long = 400L,
) {

    /**
     * Eight FFT windows of history: 8192 samples, about 186 ms at 44.1 kHz, for the default size.
     */
    private val ring = PcmMonoRingBuffer(fftSize * 8)
    private val analyzer = SpectrumAnalyzer(fftSize = fftSize)
    private val smoothing = VisualizerSmoothing()
    private val reactive = AudioReactiveAnalyzer()
    private val scratchWindow = FloatArray(fftSize)

    private val _frame = MutableStateFlow(VisualizerFrame.Idle)
    val frame: StateFlow<VisualizerFrame> = _frame.asStateFlow()

    /** Audio-reactive values extracted from the same FFT window — see [AudioReactiveFrame]. */
    private val _reactiveFrame = MutableStateFlow(AudioReactiveFrame.Idle)
    val reactiveFrame: StateFlow<AudioReactiveFrame> = _reactiveFrame.asStateFlow()

    @Volatile private var enabled: Boolean = true
    @Volatile private var consumerCount: Int = 0

    @Volatile private var sampleRateHz: Int = 44_100
    @Volatile private var lastSampleAtMs: Long = 0L

    private var loopJob: Job? = null
    private var lastTickMs: Long = 0L

    /**
     * PCM sink to be passed to a `TeeAudioProcessor` in ExoPlayer's audio sink.
     */
    val audioBufferSink: TeeAudioProcessor.AudioBufferSink = object : TeeAudioProcessor.AudioBufferSink {
        private var channelCount: Int = 2
        private var encoding: Int = AudioFormat.ENCODING_PCM_16BIT
        private val scratch = FloatArray(SCRATCH_SAMPLES)

        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            this@AudioVisualizerEngine.sampleRateHz = if (sampleRateHz > 0) sampleRateHz else 44_100
            // Floored at 1: with zero channels the `remaining() >= channels` loops below would
            // never end and the average would divide by zero.
            this.channelCount = channelCount.coerceAtLeast(1)
            this.encoding = encoding
            // Earlier samples may have another rate or channel layout. After reset no window is
            // returned until fftSize new samples arrive.
            ring.reset()
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            if (!enabled) return // engine paused: drop PCM entirely
            try {
                // The duplicate has its own position, so reading does not move the caller's
                // buffer. It also starts big-endian, which is why native order is set below.
                val bytes = buffer.duplicate()
                val order = ByteOrder.nativeOrder()
                val channels = channelCount
                var wrote = false

                when (encoding) {
                    AudioFormat.ENCODING_PCM_16BIT -> {
                        val shorts = bytes.order(order).asShortBuffer()
                        var idx = 0
                        // A trailing partial frame, with fewer samples than channels, is dropped.
                        while (shorts.remaining() >= channels) {
                            var acc = 0f
                            for (c in 0 until channels) {
                                acc += shorts.get().toFloat()
                            }
                            // Channels are averaged, then scaled so -32768 maps to -1f. Stereo
                            // 16384 and 0 gives 0.25f.
                            scratch[idx++] = (acc / channels) * (1f / 32768f)
                            if (idx == scratch.size) {
                                ring.write(scratch, idx)
                                idx = 0
                            }
                            wrote = true
                        }
                        if (idx > 0) ring.write(scratch, idx)
                    }
                    AudioFormat.ENCODING_PCM_FLOAT -> {
                        val floats = bytes.order(order).asFloatBuffer()
                        var idx = 0
                        while (floats.remaining() >= channels) {
                            var acc = 0f
                            for (c in 0 until channels) acc += floats.get()
                            scratch[idx++] = acc / channels
                            if (idx == scratch.size) {
                                ring.write(scratch, idx)
                                idx = 0
                            }
                            wrote = true
                        }
                        if (idx > 0) ring.write(scratch, idx)
                    }
                    // Other encodings (8-bit, packed, 32-bit int, dts) are skipped:
                    // analyzer falls back to silence → smoothing decays to idle.
                    else -> Unit
                }
                // Set only when at least one sample was decoded, so unsupported encodings or a
                // stalled stream make tick() go silent after staleTimeoutMs.
                if (wrote) lastSampleAtMs = clock.nowMs()
            } catch (t: Throwable) {
                // Never let an analysis bug kill ExoPlayer's audio thread.
            }
        }
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        if (value) startLoopIfNeeded() else stopAndGoIdle()
    }

    /** Register a frame consumer (ref-counted). */
    fun addConsumer() {
        consumerCount += 1
        startLoopIfNeeded()
    }

    fun removeConsumer() {
        if (consumerCount > 0) consumerCount -= 1
        if (consumerCount == 0) stopAndGoIdle()
    }

    private fun shouldRun() = enabled && consumerCount > 0

    private fun startLoopIfNeeded() {
        if (!shouldRun()) return
        // An active loop is reused, so repeated addConsumer or setEnabled(true) never launches a
        // second one.
        if (loopJob?.isActive == true) return
        // Seeds the clock so the first tick's dt is about one interval, not the time since the
        // loop last stopped.
        lastTickMs = clock.nowMs()
        loopJob = scope.launch {
            while (isActive) {
                delay(frameIntervalMs)
                // Flags may flip during the delay, so re-checking stops the loop before another
                // tick.
                if (!shouldRun()) break
                tick()
            }
        }
    }

    private fun stopAndGoIdle() {
        loopJob?.cancel()
        loopJob = null
        // Clearing smoothing state makes a resumed loop start from idle rather than from values
        // frozen at stop.
        smoothing.reset()
        reactive.reset()
        _frame.value = VisualizerFrame.Idle
        _reactiveFrame.value = AudioReactiveFrame.Idle
    }

    private fun tick() {
        val now = clock.nowMs()
        // Elapsed time is clamped to 1..500 ms. A 40 ms tick gives 0.04 s, while a 2 s stall
        // counts as only 0.5 s so smoothing cannot jump.
        val dtSeconds = ((now - lastTickMs).coerceIn(1L, 500L)) / 1000f
        lastTickMs = now

        val gotWindow = ring.snapshotLatest(fftSize, scratchWindow)
        // Silent when fewer than fftSize samples exist since the last reset, or when no sample
        // arrived within staleTimeoutMs.
        val silent = !gotWindow || (now - lastSampleAtMs) > staleTimeoutMs
        if (silent) {
            val idle = smoothing.decayToIdle(dtSeconds)
            _frame.value = idle
            _reactiveFrame.value = reactive.decay(dtSeconds, idle.bands, now)
            return
        }

        // analyze() returns its reused band buffer. Both consumers below read it within this tick,
        // before the next analyze call overwrites it.
        val raw = analyzer.analyze(scratchWindow, sampleRateHz)
        val smoothed = smoothing.update(
            targetBands = raw.bands,
            targetRms = raw.rms,
            targetPeak = raw.peak,
            dtSeconds = dtSeconds,
        )
        _frame.value = smoothed
        // Same FFT window that produced `smoothed` drives the reactive frame.
        _reactiveFrame.value = reactive.update(
            rawBands = raw.bands,
            smoothedBands = smoothed.bands,
            rms = raw.rms,
            peak = raw.peak,
            window = scratchWindow,
            sampleRateHz = sampleRateHz,
            dtSeconds = dtSeconds,
            nowMs = now,
        )
    }

    companion object {
        /**
         * Scratch buffer for `handleBuffer`. When it fills, its contents are
         * written to the ring buffer and filling starts over.
         */
        private const val SCRATCH_SAMPLES = 2048
    }
}
