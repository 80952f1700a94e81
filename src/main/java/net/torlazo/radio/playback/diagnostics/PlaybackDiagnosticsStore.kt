/*
 * Records playback diagnostic events into a bounded, lock-guarded buffer and publishes a copy
 * through a StateFlow after each change. record stamps each request with wall-clock and monotonic
 * times and tracks a recovery sequence. The sequence opens on a failure event and closes on
 * success, terminal error, user stop or station change, and its durations come from monotonic
 * time. snapshot and clear take the same lock as record.
 */
package net.torlazo.radio.playback.diagnostics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Thread-safe ring buffer of diagnostic events.
 */
class PlaybackDiagnosticsStore(
    private val clock: Clock = SystemClock,
    private val elapsedMs: () -> Long = { android.os.SystemClock.elapsedRealtime() },
    private val maxEvents: Int = MAX_DIAGNOSTIC_EVENTS,
) : PlaybackDiagnostics {

    private val lock = Any()
    // After each record call this holds at most maxEvents entries, with the oldest first.
    private val buffer = ArrayDeque<PlaybackDiagnosticEvent>(maxEvents)
    private val _events = MutableStateFlow<List<PlaybackDiagnosticEvent>>(emptyList())
    val events: StateFlow<List<PlaybackDiagnosticEvent>> = _events.asStateFlow()

    // clear does not reset this counter, so sequence ids stay unique for the lifetime of the
    // store.
    private var sequenceCounter = 0
    private var activeSequenceId: Int? = null
    private var activeSequenceGeneration: Long? = null
    // Start times come from elapsedMs, a monotonic source, so changes to the wall clock do not
    // distort durations.
    private var activeSequenceStartMono = 0L
    private var bufferingStartMono: Long? = null

    override fun record(event: PlaybackDiagnostics.RecordRequest) {
        // Both clocks are read before the lock is taken, so the stamps can predate the lock wait.
        val wall = clock.nowMs()
        val mono = elapsedMs()
        synchronized(lock) {
            when (event.type) {
                PlaybackDiagnosticEventType.PLAYER_ERROR,
                PlaybackDiagnosticEventType.NETWORK_OFFLINE_FAILURE,
                PlaybackDiagnosticEventType.STALL_CONFIRMED,
                -> {
                    // A failure opens a new sequence when none is active or when the active one
                    // tracks another generation; for example, a PLAYER_ERROR in generation 4 while
                    // #2 tracks generation 3 starts #3. Repeated failures in the same generation
                    // join the open sequence.
                    if (activeSequenceId == null ||
                        activeSequenceGeneration != event.generation
                    ) {
                        sequenceCounter++
                        activeSequenceId = sequenceCounter
                        activeSequenceGeneration = event.generation
                        activeSequenceStartMono = mono
                    }
                }
                PlaybackDiagnosticEventType.USER_STOP,
                PlaybackDiagnosticEventType.STATION_CHANGED,
                -> {
                    // These events abandon any open sequence without recording an outcome.
                    activeSequenceId = null
                    activeSequenceGeneration = null
                    bufferingStartMono = null
                }
                else -> Unit
            }

            // An event gets the sequence id only when its generation matches the active one, so
            // events from other generations are left untagged.
            val seqId = activeSequenceId?.takeIf { activeSequenceGeneration == event.generation }
            var durationMs = event.durationMs
            when (event.type) {
                PlaybackDiagnosticEventType.BUFFERING_STARTED -> bufferingStartMono = mono
                PlaybackDiagnosticEventType.BUFFERING_RECOVERED -> {
                    // The duration is measured from the last BUFFERING_STARTED; if there was none,
                    // the request's own durationMs is kept.
                    bufferingStartMono?.let { durationMs = mono - it }
                    bufferingStartMono = null
                }
                PlaybackDiagnosticEventType.STALL_CONFIRMED -> {
                    bufferingStartMono?.let { durationMs = mono - it }
                    bufferingStartMono = null
                }
                PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED,
                PlaybackDiagnosticEventType.TERMINAL_ERROR,
                -> {
                    // The duration spans from the first failure of the sequence to this outcome;
                    // for example, a start at 10000 and a success at 14500 give 4500 ms. The
                    // sequence closes even when seqId is null.
                    if (seqId != null) {
                        durationMs = mono - activeSequenceStartMono
                    }
                    activeSequenceId = null
                    activeSequenceGeneration = null
                    bufferingStartMono = null
                }
                else -> Unit
            }

            val stored = PlaybackDiagnosticEvent(
                timestampMs = wall,
                monotonicMs = mono,
                type = event.type,
                recoverySequenceId = seqId,
                stationId = event.stationId,
                stationName = event.stationName,
                playbackGeneration = event.generation,
                endpointIndex = event.endpointIndex,
                fromEndpointIndex = event.fromEndpointIndex,
                recoveryAttempt = event.recoveryAttempt,
                failureCategory = event.failureCategory,
                httpStatus = event.httpStatus,
                playerState = event.playerState,
                playWhenReady = event.playWhenReady,
                deviceOffline = event.deviceOffline,
                durationMs = durationMs,
                detailCode = event.detailCode,
            )

            buffer.addLast(stored)
            // Trimming from the front drops the oldest events first.
            while (buffer.size > maxEvents) {
                buffer.removeFirst()
            }
            // Publishing a copy keeps the flow's value independent of later changes to the buffer.
            _events.value = buffer.toList()
        }
    }

    fun snapshot(): List<PlaybackDiagnosticEvent> = synchronized(lock) { buffer.toList() }

    // Resets the buffer and the open sequence state, but leaves sequenceCounter unchanged.
    fun clear() {
        synchronized(lock) {
            buffer.clear()
            activeSequenceId = null
            activeSequenceGeneration = null
            bufferingStartMono = null
            _events.value = emptyList()
        }
    }

    companion object {
        const val MAX_DIAGNOSTIC_EVENTS = 200
    }
}
