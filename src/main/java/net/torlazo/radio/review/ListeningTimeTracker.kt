package net.torlazo.radio.review

/**
 * Pure, I/O-free accumulator of listening time. Callers only ever get back
 * the time elapsed since the last checkpoint, so repeated isPlaying=true
 * events, checkpoint ticks and a final flush never count the same time twice.
 */
class ListeningTimeTracker(
    private val elapsedClock: ElapsedClock = SystemElapsedClock,
    private val checkpointIntervalMs: Long = 300_000L,
) {
    private var playStartedAtMs: Long? = null
    private var lastCheckpointAtMs: Long? = null

    /**
     * Call on every isPlaying state change. Returns a positive time delta to
     * persist when playback stops, or null when nothing should be persisted
     * (still-playing re-event, or a false->false re-event).
     */
    fun onIsPlayingChanged(isPlaying: Boolean): Long? = if (isPlaying) {
        // Only the first true starts a session; later trues keep the original start and
        // checkpoint.
        if (playStartedAtMs == null) {
            val now = elapsedClock.elapsedRealtimeMs()
            playStartedAtMs = now
            lastCheckpointAtMs = now
        }
        null
    } else {
        flush()
    }

    /**
     * Returns the time since the last checkpoint and moves the checkpoint once
     * at least [checkpointIntervalMs] has passed; returns null before that or
     * while not playing.
     */
    fun onCheckpointTick(): Long? {
        val lastCheckpoint = lastCheckpointAtMs ?: return null
        val now = elapsedClock.elapsedRealtimeMs()
        val elapsedSinceCheckpoint = now - lastCheckpoint
        // Below the interval the checkpoint stays put, so the time keeps accumulating toward a
        // later tick or flush.
        if (elapsedSinceCheckpoint < checkpointIntervalMs) return null
        lastCheckpointAtMs = now
        // Example: checkpoint 1000, tick at 301000 returns 300000 and moves the checkpoint to
        // 301000.
        return elapsedSinceCheckpoint.takeIf { it > 0L }
    }

    /**
     * Returns the unsaved time delta since the last checkpoint (if any) and
     * resets.
     */
    fun flush(): Long? {
        // Null when not playing, so a false->false event persists nothing.
        val lastCheckpoint = lastCheckpointAtMs ?: return null
        val now = elapsedClock.elapsedRealtimeMs()
        playStartedAtMs = null
        lastCheckpointAtMs = null
        // A zero or negative difference returns null, but the session is still reset.
        return (now - lastCheckpoint).takeIf { it > 0L }
    }
}
