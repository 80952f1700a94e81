package net.torlazo.radio.playback.nowplaying

/**
 * Holder-owned immutable snapshot of "what is playing now".
 *
 * - [metadata] is the metadata to display.
 * - [lastTrack] is the most recently accepted track-like metadata.
 * - [pendingSince] is non-null while a title is awaiting confirmation.
 * - [lastOutcome] is the reducer verdict of the most recent processed event
 *   (useful for diagnostics and tests; UI normally binds to [metadata]).
 * - [trackChangeId] lets downstream consumers detect a track transition.
 */
data class NowPlayingState(
    val metadata: NowPlayingMetadata,
    val lastTrack: NowPlayingMetadata?,
    val pendingSince: Long?,
    val trackChangeId: Int,
    val lastOutcome: NowPlayingOutcome,
) {
    /**
     * Reflects only the displayed metadata, not lastTrack, so this is false while station-only
     * info is shown even if a track was accepted earlier.
     */
    val isTrackLike: Boolean get() = metadata.isTrackLike

    companion object {
        /**
         * Starts with no station and no track: nothing pending, change counter at 0, and
         * STATION_RESET as the starting verdict.
         */
        fun initial(nowMs: Long = 0L): NowPlayingState = NowPlayingState(
            metadata = NowPlayingMetadata.stationOnly(null, null, nowMs),
            lastTrack = null,
            pendingSince = null,
            trackChangeId = 0,
            lastOutcome = NowPlayingOutcome.STATION_RESET,
        )
    }
}
