package net.torlazo.radio.home.listening

/**
 * Tracks one continuous listening session per station at a time. The listened duration is
 * measured against the caller-supplied elapsed clock ([elapsedMs]); the wall clock ([nowMs]) is
 * used only for the session's start/end timestamps.
 */
class ListeningSessionTracker(
    private val nowMs: () -> Long,
    private val elapsedMs: () -> Long,
) {
    private var stationId: String? = null
    private var startWallMs: Long = 0L
    private var startElapsedMs: Long = 0L
    private var genres: Set<String> = emptySet()
    private var countryCode: String? = null
    private var sawError: Boolean = false

    val hasOpenSession: Boolean get() = stationId != null

    /**
     * Drive the tracker from the latest player state.
     * Returns a [ListeningSession] when one ends (station switch, pause, stop or error).
     *
     * A state that is not playing a station terminates the open session, except when it is
     * marked `isRecovering = true` and the player is still on the same station.
     */
    fun onPlayback(
        playingStationId: String?,
        isPlaying: Boolean,
        isErrored: Boolean,
        genres: Set<String> = emptySet(),
        countryCode: String? = null,
        isRecovering: Boolean = false,
    ): ListeningSession? {
        // Set before branching, so an error on this call also marks the session closed below as
        // not completed normally.
        if (isErrored) sawError = true
        val wantOpen = isPlaying && !playingStationId.isNullOrBlank()

        // Pause / stop / error: end whatever is open.
        if (!wantOpen) {
            // A null or different station still closes the session, even while recovering.
            if (isRecovering && stationId != null && playingStationId == stationId) {
                // Recovering on the same station -> keep the session open.
                return null
            }
            return close()
        }

        val id = playingStationId!!
        return if (id == stationId) {
            // Same station still playing: refresh metadata, but don't touch the clock or sessions.
            if (genres.isNotEmpty()) this.genres = genres
            if (!countryCode.isNullOrBlank()) this.countryCode = countryCode
            null
        } else {
            // Different station: close the previous (if any) and open a new one.
            val closed = close()
            stationId = id
            startWallMs = nowMs()
            startElapsedMs = elapsedMs()
            this.genres = genres
            this.countryCode = countryCode
            sawError = false
            closed
        }
    }

    /** End the current session explicitly. */
    fun flush(): ListeningSession? = close()

    /** Read-only view of the open session — does not close it. */
    fun snapshot(): ListeningSession? {
        // Does not reset state, so later calls report a longer listenedMs for the same session.
        val id = stationId ?: return null
        return ListeningSession(
            stationId = id,
            startedAtMs = startWallMs,
            endedAtMs = nowMs(),
            listenedMs = (elapsedMs() - startElapsedMs).coerceAtLeast(0L),
            countryCode = countryCode,
            genres = genres,
            completedNormally = !sawError,
        )
    }

    private fun close(): ListeningSession? {
        val id = stationId ?: return null
        // Example: elapsed start 1000 and end 6000 give listenedMs 5000. A reading below the start
        // gives 0.
        val session = ListeningSession(
            stationId = id,
            startedAtMs = startWallMs,
            endedAtMs = nowMs(),
            listenedMs = (elapsedMs() - startElapsedMs).coerceAtLeast(0L),
            countryCode = countryCode,
            genres = genres,
            completedNormally = !sawError,
        )
        // Start times are left stale. A null stationId marks them unused until the next open sets
        // them.
        stationId = null
        genres = emptySet()
        countryCode = null
        sawError = false
        return session
    }
}
