package net.torlazo.radio.playback.nowplaying

/**
 * Internal verdict about what an incoming event changed, so callers can emit
 * precise diagnostics without re-deriving why nothing user-visible changed.
 */
enum class NowPlayingOutcome {
    NEW_TRACK,
    DUPLICATE,
    ENTERED_GRACE,
    GRACE_EXPIRED,
    STALE_EXPIRED,
    STATION_RESET,
    /**
     * Produces no log line in NowPlayingLog.outcome.
     */
    NOOP
}
