package net.torlazo.radio.home.listening

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState

/**
 * Ties a [ListeningSessionTracker] to a playback flow and a catalog flow. Feed
 * it [bindCatalog] once and [bindPlayback] for playback state + user opt-in,
 * and it records closed sessions to the repository and, while playback is
 * running, persists an *open* checkpoint on a wall-clock interval
 * ([checkpointIntervalMs]).
 *
 * Both bindings run on [scope]; [flushSynchronously] flushes the tracker and
 * blocks on recording the flushed session.
 */
class ListeningSessionRecorder(
    private val repository: ListeningHistoryRepository,
    private val scope: CoroutineScope,
    nowMs: () -> Long = { System.currentTimeMillis() },
    elapsedMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val checkpointIntervalMs: Long = DEFAULT_CHECKPOINT_INTERVAL_MS,
) {

    companion object {
        /** Wall-clock checkpoint cadence while playing. */
        const val DEFAULT_CHECKPOINT_INTERVAL_MS = 2 * 60_000L
    }

    private val tracker = ListeningSessionTracker(nowMs, elapsedMs)
    // Written by the catalog collector and read by the playback collector. The whole map is
    // replaced, never mutated. Lookups miss until the first catalog arrives.
    @Volatile private var catalogById: Map<String, MetaSnapshot> = emptyMap()
    // Starts true, so a flushSynchronously call before the opt-in flow emits still records the
    // session.
    private val personalizationEnabled = MutableStateFlow(true)

    /** Maintain the stationId -> station meta lookup used to enrich sessions. */
    fun bindCatalog(catalog: Flow<CatalogSnapshot>) {
        catalog
            .map { snapshot ->
                snapshot.stations.associate { station ->
                    station.id to MetaSnapshot(
                        countryCode = CountryDisplayNames.normalize(station.countryCode),
                        genres = StationBrowseLogic.categoryKeysFor(station),
                    )
                }
            }
            .onEach { catalogById = it }
            .launchIn(scope)
    }

    /**
     * Drive the tracker from [state]. Also (re)schedules the checkpoint ticker
     * off the same [personalizationFlow]-gated playback flow, so a disabled
     * switch cancels checkpointing and clears any open checkpoint.
     */
    fun bindPlayback(
        state: Flow<PlaybackUiState>,
        personalizationFlow: Flow<Boolean>,
    ) {
        // Mirrors the opt-in into a plain value that flushSynchronously can read without
        // suspending.
        personalizationFlow
            .distinctUntilChanged()
            .onEach { personalizationEnabled.value = it }
            .launchIn(scope)

        // Shared gate: playback + personalization, re-driven whenever either
        // changes. Feeds both the tracker (record-on-change) and the checkpoint
        // ticker (wall-clock).
        val gated = combine(
            state.map {
                // Only these fields matter, so other PlaybackUiState changes do not re-drive the
                // tracker or restart the ticker.
                PlaybackSnapshot(
                    stationId = it.stationId,
                    isPlaying = it.isPlaying,
                    isErrored = it.phase.isErrorPhase(),
                    // Reconnecting or waiting for the network is reported to
                    // the tracker as recovering.
                    isRecovering = it.isReconnecting || it.isWaitingForNetwork,
                )
            }.distinctUntilChanged(),
            personalizationFlow.distinctUntilChanged(),
        ) { snapshot, enabled -> snapshot to enabled }

        gated.onEach { (snapshot, enabled) ->
            if (!enabled) {
                // The flushed session is discarded while personalization is off.
                tracker.flush()
                scope.launch { repository.clearOpenCheckpoint() }
                return@onEach
            }
            // Null for an unknown station or before the catalog loads. The session then gets empty
            // genres and no country.
            val meta = snapshot.stationId?.let { catalogById[it] }
            val largestOpenSurvivor = tracker.onPlayback(
                playingStationId = snapshot.stationId,
                isPlaying = snapshot.isPlaying,
                isErrored = snapshot.isErrored,
                genres = meta?.genres ?: emptySet(),
                countryCode = meta?.countryCode,
                isRecovering = snapshot.isRecovering,
            )
            if (largestOpenSurvivor != null) {
                // Record and clear run in one coroutine, so the checkpoint is cleared only after
                // the write returns.
                scope.launch {
                    repository.record(largestOpenSurvivor)
                    repository.clearOpenCheckpoint()
                }
            }
        }.launchIn(scope)

        // Checkpoint ticker: only runs while enabled, playing and with a
        // non-blank station id. On each tick it writes or clears the open
        // checkpoint.
        gated
            .transformLatest { (snapshot, enabled) ->
                val ticks = if (enabled && snapshot.isPlaying && !snapshot.stationId.isNullOrBlank()) {
                    // transformLatest cancels the running ticker whenever gated emits, so every
                    // playback or opt-in change restarts the interval from zero.
                    tickerFlow(checkpointIntervalMs)
                } else {
                    emptyFlow()
                }
                emitAll(ticks)
            }
            .onEach { writeCheckpointIfMeaningful() }
            .launchIn(scope)
    }

    /**
     * Persist the open session as a checkpoint only if [ListeningPolicy] deems
     * it meaningful, otherwise clear any open checkpoint. Does nothing when
     * there is no open session.
     */
    private suspend fun writeCheckpointIfMeaningful() {
        // With no open session, any stored checkpoint is left as it is.
        val open = tracker.snapshot() ?: return
        if (ListeningPolicy.isMeaningful(open.listenedMs, open.completedNormally)) {
            repository.saveOpenCheckpoint(open)
        } else {
            repository.clearOpenCheckpoint()
        }
    }

    /**
     * Flush the tracker, record the flushed session (when personalization is
     * enabled) blocking until the write completes, then clear the open
     * checkpoint.
     */
    @Throws(InterruptedException::class)
    fun flushSynchronously() {
        val enabled = personalizationEnabled.value
        if (enabled) {
            // Blocks the calling thread until the flushed session is written. The tracker is
            // flushed even when personalization is off, so the session is dropped rather than
            // carried into a later one.
            tracker.flush()?.let { runBlocking { repository.record(it) } }
        } else {
            tracker.flush()
        }
        // Runs even when the flush yielded nothing or personalization is off.
        repository.clearOpenCheckpointBlocking()
    }

    private fun PlaybackPhase.isErrorPhase(): Boolean =
        this == PlaybackPhase.RecoverableError || this == PlaybackPhase.TerminalError

    private data class MetaSnapshot(
        val countryCode: String?,
        val genres: Set<String>,
    )

    private data class PlaybackSnapshot(
        val stationId: String?,
        val isPlaying: Boolean,
        val isErrored: Boolean,
        val isRecovering: Boolean = false,
    )
}

/**
 * Emits [Unit] every [periodMs] milliseconds, indefinitely.
 */
private fun tickerFlow(periodMs: Long): Flow<Unit> = flow {
    // The first emit comes after one full period. The loop stops only when collection is
    // cancelled.
    while (true) {
        delay(periodMs)
        emit(Unit)
    }
}
