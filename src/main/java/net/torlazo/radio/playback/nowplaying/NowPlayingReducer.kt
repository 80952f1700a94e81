/*
 * Turns station switches, raw metadata events and clock ticks into new NowPlayingState values,
 * always by copying the previous state and never by mutating it. onRawMetadata resets on a station
 * change, then applyRaw uses resolve to normalize, reject station identity and split the candidate
 * before choosing an outcome. A track that loses its metadata enters a grace period tracked by
 * pendingSince, and onTick later reverts to station-only when grace or the stale timeout runs out.
 * Every function takes nowMs from the caller, so all timing is driven by the caller's clock.
 */
package net.torlazo.radio.playback.nowplaying

object NowPlayingReducer {

    /** Didn't see a replacement metadata event for this long → revert to station. */
    const val GRACE_WINDOW_MS: Long = 10_000L

    /** No metadata refresh for this long while showing a track → revert to station. */
    const val STALE_TIMEOUT_MS: Long = 30 * 60 * 1000L

    /**
     * Both branches replace metadata with a fresh station-only value stamped nowMs. Only the reset
     * branch clears lastTrack and pending grace.
     */
    fun onStationChanged(
        previous: NowPlayingState,
        stationId: String?,
        stationName: String?,
        nowMs: Long,
    ): NowPlayingState {
        val station = NowPlayingMetadata.stationOnly(
            stationId = stationId,
            stationName = stationName,
            nowMs = nowMs,
        )
        // A null stationId always takes the reset branch, even when the previous station id was
        // also null.
        return if (
            previous.metadata.stationId == stationId &&
            stationId != null &&
            // If the previous state was already station-only, no-op.
            !previous.isTrackLike &&
            previous.pendingSince == null
        ) {
            previous.copy(metadata = station, lastOutcome = NowPlayingOutcome.NOOP)
        } else {
            previous.copy(
                metadata = station,
                lastTrack = null,
                pendingSince = null,
                lastOutcome = NowPlayingOutcome.STATION_RESET,
            )
        }
    }

    fun onRawMetadata(
        previous: NowPlayingState,
        stationId: String?,
        stationName: String?,
        stationCountryOrCode: String?,
        rawDisplay: String?,
        rawTitle: String?,
        rawArtist: String?,
        source: NowPlayingSource,
        nowMs: Long,
    ): NowPlayingState {
        // If the station changed, hard reset before evaluating metadata.
        if (previous.metadata.stationId != stationId) {
            // Resetting first stops the old station's track, lastTrack and grace timer from
            // carrying over. The STATION_RESET outcome is then overwritten by whatever applyRaw
            // decides.
            val reset = onStationChanged(previous, stationId, stationName, nowMs)
            return applyRaw(
                previous = reset,
                stationId = stationId,
                stationName = stationName,
                stationCountryOrCode = stationCountryOrCode,
                rawDisplay = rawDisplay,
                rawTitle = rawTitle,
                rawArtist = rawArtist,
                source = source,
                nowMs = nowMs,
            )
        }
        return applyRaw(
            previous = previous,
            stationId = stationId,
            stationName = stationName,
            stationCountryOrCode = stationCountryOrCode,
            rawDisplay = rawDisplay,
            rawTitle = rawTitle,
            rawArtist = rawArtist,
            source = source,
            nowMs = nowMs,
        )
    }

    private fun applyRaw(
        previous: NowPlayingState,
        stationId: String?,
        stationName: String?,
        stationCountryOrCode: String?,
        rawDisplay: String?,
        rawTitle: String?,
        rawArtist: String?,
        source: NowPlayingSource,
        nowMs: Long,
    ): NowPlayingState {
        val resolved = resolve(
            stationName = stationName,
            stationCountryOrCode = stationCountryOrCode,
            rawDisplay = rawDisplay,
            rawTitle = rawTitle,
            rawArtist = rawArtist,
        )

        if (resolved == null) {
            // No usable track info. If we currently have a track, enter grace.
            if (previous.isTrackLike) {
                // An existing pendingSince is kept, so repeated empty events never extend grace.
                // For example, empty events at 1000 and 8000 still expire at a tick at 11000.
                val since = previous.pendingSince ?: nowMs
                // During grace the displayed metadata stays the old track. lastTrack falls back to
                // that metadata when it was not already set.
                return previous.copy(
                    lastTrack = previous.lastTrack ?: previous.metadata,
                    pendingSince = since,
                    lastOutcome = NowPlayingOutcome.ENTERED_GRACE,
                )
            }
            // Already station-only; refresh station timestamp and stay there.
            val station = NowPlayingMetadata.stationOnly(
                stationId = stationId,
                stationName = stationName,
                nowMs = nowMs,
            )
            // Reaching here means the previous state was not track-like, so only the station
            // timestamp changes.
            return previous.copy(
                metadata = station,
                pendingSince = null,
                lastOutcome = NowPlayingOutcome.NOOP,
            )
        }

        // The fingerprint includes stationId, so the same song on another station counts as a new
        // track.
        val fingerprint = NowPlayingMetadata.fingerprintOf(
            stationId = stationId,
            artist = resolved.artist,
            title = resolved.title,
            raw = resolved.raw,
        )

        // Same fingerprint as currently-displayed track → only refresh
        // receivedAtMs, do NOT bump counts.
        if (
            previous.isTrackLike &&
            previous.metadata.fingerprint == fingerprint
        ) {
            // Refreshing receivedAtMs restarts the stale timeout, and clearing pendingSince
            // cancels any grace in progress. trackChangeId is left unchanged.
            val refreshed = previous.metadata.copy(receivedAtMs = nowMs)
            return previous.copy(
                metadata = refreshed,
                lastTrack = refreshed,
                pendingSince = null,
                lastOutcome = NowPlayingOutcome.DUPLICATE,
            )
        }

        val newMetadata = NowPlayingMetadata(
            stationId = stationId,
            stationName = stationName,
            raw = resolved.raw,
            artist = resolved.artist,
            title = resolved.title,
            source = source,
            receivedAtMs = nowMs,
            fingerprint = fingerprint,
            isTrackLike = true,
        )
        // This is the only place trackChangeId grows, so it counts distinct track changes and
        // ignores repeats.
        return previous.copy(
            metadata = newMetadata,
            lastTrack = newMetadata,
            pendingSince = null,
            trackChangeId = previous.trackChangeId + 1,
            lastOutcome = NowPlayingOutcome.NEW_TRACK,
        )
    }

    fun onTick(
        previous: NowPlayingState,
        nowMs: Long,
    ): NowPlayingState {
        // Grace is checked before staleness. For example, pendingSince 5000 and nowMs 15000 gives
        // 10000, which is at least GRACE_WINDOW_MS, so the state reverts.
        if (previous.pendingSince != null && nowMs - previous.pendingSince >= GRACE_WINDOW_MS) {
            // Grace window elapsed without new track info; revert to station-only.
            val station = NowPlayingMetadata.stationOnly(
                stationId = previous.metadata.stationId,
                stationName = previous.metadata.stationName,
                nowMs = nowMs,
            )
            return previous.copy(
                metadata = station,
                lastTrack = null,
                pendingSince = null,
                lastOutcome = NowPlayingOutcome.GRACE_EXPIRED,
            )
        }
        // Staleness is measured from the last received or refreshed event. For example,
        // receivedAtMs 0 and nowMs 1_800_000 reaches the 30-minute timeout.
        if (
            previous.isTrackLike &&
            previous.pendingSince == null &&
            nowMs - previous.metadata.receivedAtMs >= STALE_TIMEOUT_MS
        ) {
            val station = NowPlayingMetadata.stationOnly(
                stationId = previous.metadata.stationId,
                stationName = previous.metadata.stationName,
                nowMs = nowMs,
            )
            return previous.copy(
                metadata = station,
                lastTrack = null,
                pendingSince = null,
                lastOutcome = NowPlayingOutcome.STALE_EXPIRED,
            )
        }
        // Returning the same instance when nothing changed avoids a copy. Otherwise the outcome of
        // the previous event is cleared to NOOP.
        return if (previous.lastOutcome == NowPlayingOutcome.NOOP) previous
        else previous.copy(lastOutcome = NowPlayingOutcome.NOOP)
    }

    private data class Resolved(val artist: String?, val title: String, val raw: String?)

    private fun resolve(
        stationName: String?,
        stationCountryOrCode: String?,
        rawDisplay: String?,
        rawTitle: String?,
        rawArtist: String?,
    ): Resolved? {
        val display = NowPlayingNormalizer.normalize(rawDisplay)
        val rawT = NowPlayingNormalizer.normalize(rawTitle)
        val rawA = NowPlayingNormalizer.normalize(rawArtist)
        /**
         * The display title takes precedence over the title. An artist alone never yields a track.
         */
        val candidate = display ?: rawT ?: return null
        if (NowPlayingParser.isStationIdentity(candidate, stationName, stationCountryOrCode)) {
            // Station identity is not a song.
            return null
        }
        /**
         * parse returns null when the candidate is blank-like.
         */
        val parsed = NowPlayingParser.parse(candidate, stationName) ?: return null
        /**
         * The raw artist is used only when parsing found no artist. It is rejected when it is
         * station identity or merely repeats the title.
         */
        val artist = parsed.artist
            ?: rawA?.takeIf {
                !NowPlayingParser.isStationIdentity(it, stationName, stationCountryOrCode) &&
                    !NowPlayingParser.foldedEquals(it, parsed.title)
            }
        /**
         * raw stays non-null only when no artist was found, and then it equals the title.
         */
        return Resolved(
            artist = artist,
            title = parsed.title,
            raw = if (parsed.artist != null || artist != null) null else parsed.title,
        )
    }
}
