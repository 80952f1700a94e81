/*
 * Writes debug-level diagnostics for now-playing processing. outcome logs one line per verdict on
 * a metadata update, and rawIn logs the unprocessed strings as they arrive. Both return at once
 * unless enabled is true, so no message text is built when DEBUG logging is off for the tag.
 */
package net.torlazo.radio.playback.nowplaying

import android.util.Log

/**
 * Optional, low-volume logging. Gate noisy detail behind [enabled]
 * (android.util.Log.isLoggable at DEBUG level for TAG).
 */
object NowPlayingLog {
    private const val TAG = "RadioNowPlaying"

    /**
     * Evaluated on every access rather than cached.
     */
    val enabled: Boolean
        get() = Log.isLoggable(TAG, Log.DEBUG)

    fun outcome(outcome: NowPlayingOutcome, state: NowPlayingState, source: NowPlayingSource) {
        if (!enabled) return
        when (outcome) {
            NowPlayingOutcome.NEW_TRACK -> {
                val m = state.metadata
                // Only the fingerprint's hashCode is logged, which is enough to see whether two
                // lines share the same key.
                Log.d(
                    TAG,
                    "new track [$source] artist=${m.artist ?: "-"} title=${m.title} " +
                        "fp=${m.fingerprint.hashCode()} changeId=${state.trackChangeId}"
                )
            }
            NowPlayingOutcome.DUPLICATE -> Log.d(TAG, "duplicate ignored [$source] title=${state.metadata.title}")
            NowPlayingOutcome.ENTERED_GRACE -> Log.d(TAG, "empty metadata - grace window started")
            NowPlayingOutcome.GRACE_EXPIRED -> Log.d(TAG, "grace expired - fell back to station ${state.metadata.stationName}")
            NowPlayingOutcome.STALE_EXPIRED -> Log.d(TAG, "track stale - fell back to station ${state.metadata.stationName}")
            NowPlayingOutcome.STATION_RESET -> Log.d(TAG, "station reset -> ${state.metadata.stationName ?: "(none)"}")
            NowPlayingOutcome.NOOP -> { /* intentionally quiet */ }
        }
    }

    fun rawIn(source: NowPlayingSource, rawDisplay: String?, rawTitle: String?, rawArtist: String?) {
        if (!enabled) return
        Log.d(
            TAG,
            "raw in [$source] display=${trim(rawDisplay)} title=${trim(rawTitle)} artist=${trim(rawArtist)}"
        )
    }

    /**
     * Quotes non-null values so an empty string stays distinguishable from null. Anything over 120
     * chars is cut, so a 200-char title logs as its first 120 chars plus an ellipsis.
     */
    private fun trim(s: String?): String = when {
        s == null -> "null"
        s.length > 120 -> "\"${s.take(120)}...\""
        else -> "\"$s\""
    }
}
