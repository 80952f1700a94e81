package net.torlazo.radio.data

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.torlazo.radio.data.local.RecentlyPlayedStore
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.playback.nowplaying.NowPlayingState
import net.torlazo.radio.playback.nowplaying.RecentlyPlayedRecorder
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Keeps the recently-played history in memory and persists it through
 * [RecentlyPlayedStore].
 *
 * Recording is bound to a [NowPlayingState] stream.
 *
 * Dedup contract: a track is committed only when [NowPlayingState.trackChangeId]
 * advances past the last recorded value, so repeated emissions for the same
 * track cannot duplicate-insert the same song.
 */
class RecentlyPlayedRepository(
    private val store: RecentlyPlayedStore,
    private val clock: Clock = SystemClock,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * With a SupervisorJob, a failed load does not cancel the collector launched in the same
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val mutex = Mutex()

    private val _history = MutableStateFlow<List<RecentlyPlayedTrack>>(emptyList())
    val history: StateFlow<List<RecentlyPlayedTrack>> = _history.asStateFlow()

    /** Last `trackChangeId` we committed; 0 = nothing yet, accept anything positive. */
    private var lastRecordedTrackChangeId: Int = 0

    private var bound = false

    /** Whether [_history] holds the persisted history yet; guarded by [mutex]. */
    private var loaded = false

    /** Load the persisted history into memory. Safe to call multiple times. */
    fun initialize() {
        scope.launch {
            mutex.withLock { loadLocked() }
        }
    }

    // Must only be called while holding [mutex]; the persisted history is read once.
    private fun loadLocked() {
        if (loaded) return
        loaded = true
        _history.value = store.load()
    }

    /**
     * Attach this repository to a now-playing source. Calls after the first are
     * idle no-ops so callers can be lazy without tracking duplicate bindings.
     */
    fun bind(nowPlaying: Flow<NowPlayingState>) {
        // Later calls ignore their flow argument; only the first source is ever collected.
        if (bound) return
        bound = true

        scope.launch {
            nowPlaying.collect { state ->
                val trackId = state.trackChangeId
                // Only commit on a *new* track id; emissions that keep the same
                // trackChangeId cannot trigger a duplicate insert here.
                if (!state.isTrackLike || trackId <= 0 || trackId <= lastRecordedTrackChangeId) return@collect
                // The id is claimed before recording, so if the recorder declines to insert, later
                // emissions with the same id are still skipped.
                lastRecordedTrackChangeId = trackId
                mutex.withLock {
                    loadLocked()
                    val result = RecentlyPlayedRecorder.record(
                        _history.value,
                        state.metadata,
                        clock.nowMs(),
                    )
                    // Memory and store change only on an insert; a declined record leaves both
                    // untouched.
                    if (result.inserted) {
                        _history.value = result.history
                        store.save(result.history)
                    }
                }
            }
        }
    }

    /** Flow of the most-recent [limit] tracks, newest first (capped at 50). */
    fun recentTracks(limit: Int): Flow<List<RecentlyPlayedTrack>> {
        // Out-of-range limits are clamped, e.g. 80 gives 50 and -3 gives an empty list.
        val n = limit.coerceIn(0, 50)
        // Emissions whose first n entries equal the previous slice are dropped, e.g. when only
        // entries beyond position n change.
        return history.map { it.take(n) }.distinctUntilChanged()
    }

    /** Flow of recently-played tracks for a single station, newest first. */
    fun recentTracksForStation(stationId: String, limit: Int): Flow<List<RecentlyPlayedTrack>> {
        val n = limit.coerceIn(0, 50)
        // Filtering comes before take, so n counts only this station's tracks.
        return history
            .map { tracks -> tracks.filter { it.stationId == stationId }.take(n) }
            .distinctUntilChanged()
    }

    suspend fun clear() {
        // Memory and store are cleared under the same lock that guards recording.
        mutex.withLock {
            _history.value = emptyList()
            store.save(emptyList())
        }
    }
}
