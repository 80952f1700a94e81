package net.torlazo.radio.data.health

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.torlazo.radio.data.local.StationHealthStore
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEvent
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * In-memory station health map, fed both by a bound playback event stream
 * ([bind]) and by explicit [observe] calls. Both go through the same
 * [applyLocked] path under [mutex]. [clock] is only used to compute read-time
 * staleness in [stateOf]; stored records are raw evidence.
 */
class StationHealthRepository(
    private val store: StationHealthStore,
    private val clock: Clock = SystemClock,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * SupervisorJob keeps the scope alive if one launched coroutine fails, so a failed load
     * doesn't cancel the bound collector, and the reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val mutex = Mutex()

    private val _records = MutableStateFlow<Map<String, StationHealthRecord>>(emptyMap())
    val records: StateFlow<Map<String, StationHealthRecord>> = _records.asStateFlow()

    /**
     * Cheap dedup so a repeated emission of the same events is a no-op for
     * anything already processed. [Long.MIN_VALUE] (not 0L) so an event with
     * monotonicMs=0 is never wrongly skipped as "already processed".
     */
    private var lastProcessedMonotonicMs = Long.MIN_VALUE

    /**
     * The events already processed at [lastProcessedMonotonicMs]: several events can share one
     * millisecond, and those appended after a batch was processed are still new.
     */
    private var processedAtLastMs: List<PlaybackDiagnosticEvent> = emptyList()

    /**
     * Tracks the most recent disk write per station, for [PERSIST_MIN_INTERVAL_MS]
     * throttling below. Only ever touched inside the already held [mutex], so no
     * extra synchronization is needed.
     */
    private val lastPersistAtByStation = HashMap<String, Long>()

    private var bound = false

    /** Whether the stored records have been read into [_records]; guarded by [mutex]. */
    private var loaded = false

    /**
     * Hydrates the in-memory map from disk. A live observation that arrives before
     * this load reads the stored records first, so both are kept.
     */
    fun initialize() {
        scope.launch {
            mutex.withLock { loadLocked() }
        }
    }

    // Must only be called while holding `mutex`; the stored records are read once.
    private fun loadLocked() {
        if (loaded) return
        loaded = true
        _records.value = store.load().associateBy { it.stationId }
    }

    /**
     * Binds a playback event stream. Only the first call has an effect. Events
     * the deriver doesn't map to an observation are silently ignored.
     */
    fun bind(events: Flow<List<PlaybackDiagnosticEvent>>) {
        if (bound) return
        bound = true
        scope.launch {
            events.collect { recent ->
                val newEvents = recent.filter {
                    it.monotonicMs > lastProcessedMonotonicMs ||
                        (it.monotonicMs == lastProcessedMonotonicMs && it !in processedAtLastMs)
                }
                if (newEvents.isEmpty()) return@collect
                // Advanced before applying, so a later re-emission of this batch is filtered out
                // even if none of its events produced an observation.
                lastProcessedMonotonicMs = newEvents.maxOf { it.monotonicMs }
                processedAtLastMs = recent.filter { it.monotonicMs == lastProcessedMonotonicMs }
                mutex.withLock {
                    for (event in newEvents) {
                        // Events the deriver returns null for are skipped, but their timestamps
                        // still count as processed.
                        val observation = StationHealthDeriver.fromEvent(event) ?: continue
                        applyLocked(observation)
                    }
                }
            }
        }
    }

    /** Applies a single observation directly. */
    suspend fun observe(observation: StationHealthObservation) {
        mutex.withLock { applyLocked(observation) }
    }

    /**
     * Derived local playback-behavior state at the current read time — see
     * [StationHealthPolicy.effectiveState].
     */
    fun stateOf(stationId: String): StationHealthState =
        StationHealthPolicy.effectiveState(_records.value[stationId], clock.nowMs())

    /** Raw evidence accessor — no freshness decay applied. */
    fun recordOf(stationId: String): StationHealthRecord? = _records.value[stationId]

    // Must only be called while already holding `mutex` (every `applyLocked` call
    // site is inside a `mutex.withLock { ... }`).
    private fun applyLocked(observation: StationHealthObservation) {
        loadLocked()
        val previous = _records.value[observation.stationId]
        val nextRecord = StationHealthPolicy.apply(previous, observation)
        // An equal record means no new StateFlow value and no disk write.
        if (nextRecord == previous) return
        var newState: Map<String, StationHealthRecord> =
            _records.value.toMutableMap().apply { put(observation.stationId, nextRecord) }
        // With 201 entries, sorting by lastObservedAtMs and taking 200 drops the oldest one, which
        // can be the record just applied.
        if (newState.size > MAX_RECORDS) {
            newState = newState.values
                .sortedByDescending { it.lastObservedAtMs }
                .take(MAX_RECORDS)
                .associateBy { it.stationId }
        }
        _records.value = newState
        // Throttle bookkeeping is only ever consulted for stationIds still in
        // the map — prune any that just fell out of the MAX_RECORDS trim.
        if (lastPersistAtByStation.size > newState.size) {
            lastPersistAtByStation.keys.retainAll(newState.keys)
        }
        // Persist meaningful state/outcome transitions immediately; for anything
        // else, only if the last persist of THIS station is older than
        // PERSIST_MIN_INTERVAL_MS of observation timestamps (never wall-clock now()).
        val meaningfulChange =
            previous == null ||
                previous.state != nextRecord.state ||
                previous.lastResult != nextRecord.lastResult
        // A missing entry, after a clear or a trim, reads as 0L, so the next observation past
        // 21,600,000 ms persists.
        val lastPersistAt = lastPersistAtByStation[observation.stationId] ?: 0L
        if (meaningfulChange ||
            observation.observedAtMs - lastPersistAt > PERSIST_MIN_INTERVAL_MS
        ) {
            lastPersistAtByStation[observation.stationId] = observation.observedAtMs
            // The whole map is rewritten on every save, and the write runs while the mutex is
            // held, so other applies wait for it.
            store.save(newState.values.toList())
        }
    }

    /**
     * Clears every station's health evidence from memory and disk. Returns
     * whether the backing store committed the clear.
     */
    suspend fun clear(): Boolean = mutex.withLock {
        // Memory is emptied even when the save reports failure; only the return value tells the
        // caller.
        _records.value = emptyMap()
        lastPersistAtByStation.clear()
        store.save(emptyList())
    }

    companion object {
        // Hard cap on how many station records are retained. When an apply grows
        // the map past this, the records with the oldest lastObservedAtMs are evicted.
        private const val MAX_RECORDS = 200

        /**
         * How long (measured in observation timestamps, never [clock] wall-clock
         * time) must pass before [StationHealthStore] is rewritten for reasons
         * other than a meaningful state/outcome transition — see [applyLocked].
         */
        const val PERSIST_MIN_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
