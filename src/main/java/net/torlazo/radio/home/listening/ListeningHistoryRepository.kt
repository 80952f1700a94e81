package net.torlazo.radio.home.listening

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds client-side listening history in memory and persists it to [store].
 *
 * The UI only observes [history]; new sessions come in through [record].
 */
class ListeningHistoryRepository(
    private val store: ListeningHistoryStore,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val openCheckpointStore: ListeningHistoryStore? = null,
) {
    private val mutex = Mutex()
    // Only written while holding mutex, so readers of history see whole updates.
    private val _history = MutableStateFlow<List<ListeningSession>>(emptyList())
    val history: StateFlow<List<ListeningSession>> = _history.asStateFlow()

    /** Load from disk, fold in any open-session checkpoint, and re-persist retained history. */
    suspend fun initialize() = withContext(ioDispatcher) {
        mutex.withLock {
            // A failed load is treated as an empty history.
            val loaded = runCatching { store.load() }.getOrDefault(emptyList())
            // A checkpoint here is a session that was still open when the process last ended.
            // Only persistable sessions are folded in.
            val recovered = runCatching { openCheckpointStore?.load().orEmpty() }
                .getOrDefault(emptyList())
                .filter(ListeningRetention::isPersistable)
            // Cleared whether or not the load succeeded, so the same checkpoint is never folded in
            // a second time on a later start.
            runCatching { openCheckpointStore?.clear() }
            val merged = if (recovered.isEmpty()) loaded else loaded + recovered
            val pruned = ListeningRetention.prune(merged, nowMs())
            _history.value = pruned
            // Re-persist so pruned sessions don't linger on disk and recovered ones are kept.
            if (pruned.size != loaded.size || recovered.isNotEmpty()) {
                runCatching { store.save(pruned) }
            }
        }
    }

    suspend fun record(session: ListeningSession) {
        // Non-persistable sessions return early, before any dispatcher switch or lock, leaving
        // history untouched.
        if (!ListeningRetention.isPersistable(session)) return
        withContext(ioDispatcher) {
            mutex.withLock {
                // Every record re-prunes the whole list against the current time, so old entries
                // age out here as well as at startup.
                val updated = ListeningRetention.prune(_history.value + session, nowMs())
                _history.value = updated
                // Persisting must never break recording — best-effort.
                runCatching { store.save(updated) }
            }
        }
    }

    /**
     * Checkpoints the session currently being played to its own file, leaving the main history
     * file untouched. A failure here never propagates: the checkpoint is best-effort.
     */
    suspend fun saveOpenCheckpoint(session: ListeningSession) {
        val checkpoint = openCheckpointStore ?: return
        withContext(ioDispatcher) {
            // Under the mutex so this write never interleaves with initialize or reset reading or
            // clearing the same checkpoint.
            mutex.withLock { runCatching { checkpoint.save(listOf(session)) } }
        }
    }

    /** Removes the open-session checkpoint. */
    suspend fun clearOpenCheckpoint() {
        val checkpoint = openCheckpointStore ?: return
        withContext(ioDispatcher) {
            mutex.withLock { runCatching { checkpoint.clear() } }
        }
    }

    /**
     * Best-effort synchronous removal of the open-session checkpoint on the calling thread,
     * without taking the lock.
     */
    fun clearOpenCheckpointBlocking() {
        runCatching { openCheckpointStore?.clear() }
    }

    /** Drop all history from memory and disk; the result reports a failure of either clear. */
    suspend fun reset(): Result<Unit?> = withContext(ioDispatcher) {
        mutex.withLock {
            _history.value = emptyList()
            val cleared = runCatching { store.clear() }
            // A failed store.clear() is returned first; otherwise the checkpoint result, which is
            // null inside a success when there is no checkpoint store.
            val checkpointCleared = runCatching { openCheckpointStore?.clear() }
            if (cleared.isFailure) cleared else checkpointCleared
        }
    }

    companion object {
        fun create(
            dir: File,
            nowMs: () -> Long = { System.currentTimeMillis() },
            ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
        ): ListeningHistoryRepository =
            ListeningHistoryRepository(
                store = ListeningHistoryStore(dir),
                nowMs = nowMs,
                ioDispatcher = ioDispatcher,
                // A separate file, so checkpointing never rewrites the full history.
                openCheckpointStore = ListeningHistoryStore(dir, "listening_open.v1.tsv"),
            )
    }
}
