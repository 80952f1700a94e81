package net.torlazo.radio.playback.recovery

import androidx.media3.common.C
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Detects "playing but silent" situations by measuring the RMS energy of the
 * decoded audio passed to [audioBufferSink].
 *
 * While [isPlaybackExpected] reports true and no audible block has been seen
 * for [SilenceWatchdogPolicy.SILENCE_CONFIRM_MS], [onSilenceConfirmed] is
 * invoked once per silent run. Checks are scheduled in [scope].
 */
class SilenceWatchdog(
    private val scope: CoroutineScope,
    private val isPlaybackExpected: () -> Boolean,
    private val onSilenceConfirmed: () -> Unit,
    private val clock: Clock = SystemClock,
) {
    /**
     * The sink's callbacks run on the audio thread while checks run in scope, so the fields they
     * share are volatile.
     */
    val audioBufferSink: TeeAudioProcessor.AudioBufferSink = SilenceAudioBufferSink()

    @Volatile private var running = false

    @Volatile private var lastAudibleAtMs: Long = clock.nowMs()

    @Volatile private var confirmedThisSilentRun: Boolean = false

    private var checkJob: Job? = null

    fun start() {
        if (running) return
        running = true
        lastAudibleAtMs = clock.nowMs()
        confirmedThisSilentRun = false
        armCheck(SilenceWatchdogPolicy.SILENCE_CONFIRM_MS)
    }

    @Synchronized
    fun stop() {
        running = false
        checkJob?.cancel()
        checkJob = null
    }

    @Synchronized
    private fun armCheck(delayMs: Long) {
        // Already scheduled and still pending — don't restart it on every
        // audio callback (which fires continuously while playing).
        if (checkJob?.isActive == true) return
        checkJob = scope.launch {
            delay(delayMs.coerceAtLeast(0L))
            // Cleared before check() because this job is still active here, and armCheck would
            // otherwise refuse to reschedule from inside it.
            synchronized(this@SilenceWatchdog) {
                if (checkJob === coroutineContext[Job]) checkJob = null
            }
            if (running) check()
        }
    }

    private fun check() {
        if (!isPlaybackExpected()) {
            // Not playing: not a candidate for silence.
            // Reset so that whenever playback *does* resume, we start measuring
            // from that point rather than from before the pause.
            lastAudibleAtMs = clock.nowMs()
            confirmedThisSilentRun = false
            armCheck(SilenceWatchdogPolicy.SILENCE_CONFIRM_MS)
            return
        }
        // After a confirmation nothing is re-armed here; only an audible block or a flush restarts
        // the checks, so the callback fires once per silent run.
        if (confirmedThisSilentRun) return
        val silentFor = clock.nowMs() - lastAudibleAtMs
        if (silentFor >= SilenceWatchdogPolicy.SILENCE_CONFIRM_MS) {
            confirmedThisSilentRun = true
            onSilenceConfirmed()
        } else {
            // Waits only for the rest of the window: last audible 15 s ago means a re-check in 5
            // s.
            armCheck(SilenceWatchdogPolicy.SILENCE_CONFIRM_MS - silentFor)
        }
    }

    private inner class SilenceAudioBufferSink : TeeAudioProcessor.AudioBufferSink {
        /**
         * Defaults used until the first flush reports the real format.
         */
        private var channelCount = 2
        private var encoding = C.ENCODING_PCM_16BIT

        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            // At least one channel avoids dividing by zero, and a loop whose remaining() >= 0
            // condition never stops.
            this.channelCount = channelCount.coerceAtLeast(1)
            this.encoding = encoding
            // A format change or seek starts a fresh silence window.
            lastAudibleAtMs = clock.nowMs()
            confirmedThisSilentRun = false
            if (running) armCheck(SilenceWatchdogPolicy.SILENCE_CONFIRM_MS)
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            try {
                val channels = channelCount
                // The duplicate reads through its own position, so the buffer passed on downstream
                // is not consumed; PCM samples here are in native byte order.
                val slice = buffer.duplicate().order(ByteOrder.nativeOrder())
                var sumSquares = 0.0
                var frames = 0

                when (encoding) {
                    C.ENCODING_PCM_16BIT -> {
                        val shorts = slice.asShortBuffer()
                        // A trailing partial frame is left unread.
                        while (shorts.remaining() >= channels) {
                            var mono = 0f
                            for (c in 0 until channels) {
                                mono += shorts.get().toFloat()
                            }
                            mono /= channels
                            // Scales to about -1..1, so the 0.01 threshold is roughly 328 on a raw
                            // 16-bit sample.
                            val normalized = mono / 32768f
                            sumSquares += (normalized * normalized).toDouble()
                            frames++
                        }
                    }
                    C.ENCODING_PCM_FLOAT -> {
                        val floats = slice.asFloatBuffer()
                        while (floats.remaining() >= channels) {
                            var mono = 0f
                            for (c in 0 until channels) {
                                mono += floats.get()
                            }
                            mono /= channels
                            sumSquares += (mono * mono).toDouble()
                            frames++
                        }
                    }
                    else -> return // don't guess on unknown encodings
                }

                if (frames == 0) return
                val rms = sqrt(sumSquares / frames).toFloat()
                // Quiet blocks change nothing, so the silence window keeps running from the last
                // audible block.
                if (rms >= SilenceWatchdogPolicy.SILENCE_RMS_THRESHOLD) {
                    lastAudibleAtMs = clock.nowMs()
                    confirmedThisSilentRun = false
                    // Needed because after a confirmation no check is pending.
                    if (running) armCheck(SilenceWatchdogPolicy.SILENCE_CONFIRM_MS)
                }
            } catch (_: Throwable) {
                // Audio analysis must never be able to break playback.
            }
        }
    }
}
