package net.torlazo.radio.playback.nowplaying

import net.torlazo.radio.data.model.RecentlyPlayedTrack

/**
 * Builds the persisted "Recently Played" list from the now-playing track feed.
 * Only track-like metadata is recorded.
 *
 * Fail-safe: missing station identity or blank titles cannot fabricate
 * records — such events are dropped.
 */
object RecentlyPlayedRecorder {
    const val HISTORY_DUPLICATE_WINDOW_MS = 120_000L
    const val MAX_RECENT_TRACKS = 50

    data class Result(val history: List<RecentlyPlayedTrack>, val inserted: Boolean)

    /**
     * Prepend [metadata] to [history] when it is a station-owned, track-like
     * entry that has not been added in the duplicate window.
     * Returns the updated list (unchanged when nothing should be recorded).
     */
    fun record(
        history: List<RecentlyPlayedTrack>,
        metadata: NowPlayingMetadata,
        nowMs: Long,
    ): Result {
        if (!metadata.isTrackLike) return Result(history, inserted = false)
        val stationId = metadata.stationId?.takeIf { it.isNotBlank() }
            ?: return Result(history, inserted = false)
        /**
         * Title wins over raw. The value is trimmed, and an empty result drops the event.
         */
        val rawTitle = (metadata.title ?: metadata.raw)?.trim().takeIf { !it.isNullOrEmpty() }
            ?: return Result(history, inserted = false)

        // Same station and fingerprint within the duplicate window counts as the same entry.
        val fingerprint = metadata.fingerprint
        /**
         * Only the first match is checked, which is the newest one when history is kept newest
         * first.
         */
        val recentSame = history.firstOrNull {
            it.stationId == stationId && it.fingerprint == fingerprint
        }
        /**
         * With the 120,000 ms window, a play at 1,000 ms is a duplicate at now 100,000 but not at
         * 121,000. A negative gap from a clock moving back is never a duplicate.
         */
        if (recentSame != null &&
            nowMs - recentSame.playedAtMs in 0 until HISTORY_DUPLICATE_WINDOW_MS
        ) {
            return Result(history, inserted = false)
        }

        /**
         * toUInt keeps the hash part non-negative, so ids never contain a double dash. A hash of
         * -1 becomes 4294967295.
         */
        val id = "$nowMs-${fingerprint.hashCode().toUInt()}"
        val stationName = metadata.stationName?.trim().orEmpty()
        val rawArtist = metadata.artist?.trim()?.takeIf { it.isNotEmpty() }
        val record = RecentlyPlayedTrack(
            id = id,
            stationId = stationId,
            stationName = stationName,
            artist = rawArtist,
            title = rawTitle,
            fingerprint = fingerprint,
            source = metadata.source.name,
            playedAtMs = nowMs,
        )
        /**
         * The newest record goes first, and the oldest records beyond 50 are dropped.
         */
        val next = (listOf(record) + history).take(MAX_RECENT_TRACKS)
        return Result(next, inserted = true)
    }

    /**
     * Drop records with duplicate ids and order the list newest first.
     */
    fun prune(history: List<RecentlyPlayedTrack>): List<RecentlyPlayedTrack> {
        // distinctBy keeps the first copy of each id. Ties on playedAtMs are broken by id, so the
        // order is deterministic.
        return history
            .distinctBy { it.id }
            .sortedWith(
                compareByDescending<RecentlyPlayedTrack> { it.playedAtMs }
                    .thenByDescending { it.id },
            )
            .take(MAX_RECENT_TRACKS)
    }
}
