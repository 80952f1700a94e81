package net.torlazo.radio.review

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

/**
 * Connects [ListeningTimeTracker] to an `isPlaying` flow and persists the
 * listening deltas it reports through [ReviewEligibilityRepository].
 */
class ListeningTimeRecorder(
    private val repository: ReviewEligibilityRepository,
    private val scope: CoroutineScope,
    elapsedClock: ElapsedClock = SystemElapsedClock,
    checkpointIntervalMs: Long = 300_000L,
    private val tickIntervalMs: Long = TICK_INTERVAL_MS,
) {
    private val tracker = ListeningTimeTracker(elapsedClock, checkpointIntervalMs)

    fun bind(isPlaying: Flow<Boolean>) {
        // Repeated values are dropped, so a duplicate true neither restarts the ticker's delay nor
        // re-enters the tracker.
        val distinctIsPlaying = isPlaying.distinctUntilChanged()

        distinctIsPlaying
            .onEach { playing ->
                tracker.onIsPlayingChanged(playing)?.let { delta ->
                    repository.recordListeningDelta(delta)
                }
            }
            .launchIn(scope)

        // flatMapLatest cancels the previous ticker whenever isPlaying
        // flips, so the tick loop only runs while playing.
        distinctIsPlaying
            .flatMapLatest { playing -> if (playing) tickerFlow(tickIntervalMs) else emptyFlow() }
            .onEach {
                // Ticks arrive every tickIntervalMs, but the tracker returns a delta only once
                // checkpointIntervalMs has passed. With the defaults of 30 s ticks and 300 s
                // checkpoints, about every tenth tick writes.
                tracker.onCheckpointTick()?.let { delta ->
                    repository.recordListeningDelta(delta)
                }
            }
            .launchIn(scope)
    }

    /**
     * Flushes the tracker and persists the remaining delta, blocking the
     * calling thread until the write has completed.
     */
    fun flushSynchronously() {
        val delta = tracker.flush() ?: return
        // The thread stays blocked until the suspending write returns; a null flush writes
        // nothing.
        runBlocking { repository.recordListeningDelta(delta) }
    }

    private companion object {
        /** Default interval between checkpoint ticks while playing. */
        const val TICK_INTERVAL_MS = 30_000L
    }
}

/**
 * Cold and endless. The first tick comes one full period after playback starts, and the loop ends
 * only when flatMapLatest cancels it.
 */
private fun tickerFlow(periodMs: Long): Flow<Unit> = flow {
    while (true) {
        delay(periodMs)
        emit(Unit)
    }
}
