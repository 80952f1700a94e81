package net.torlazo.radio.playback.nowplaying

import net.torlazo.radio.util.TextNormalizer

/**
 * The single canonical representation of what should currently be displayed as
 * playing. Fingerprints are built through [fingerprintOf] so that station scoping
 * stays consistent across every code path.
 */
data class NowPlayingMetadata(
    val stationId: String?,
    val stationName: String?,
    /** Normalized raw display string. */
    val raw: String?,
    /** Parsed "Artist - Title" style artist. */
    val artist: String?,
    /** Parsed "Artist - Title" style title. */
    val title: String?,
    val source: NowPlayingSource,
    val receivedAtMs: Long,
    /** Station-scoped dedupe/station-change key, always present. */
    val fingerprint: String,
    /** True for real per-track data. */
    val isTrackLike: Boolean
) {

    fun displayText(): String {
        // Non-track-like data always shows the station name. Track data falls back to title only,
        // then raw, then station name, which can be "".
        if (isTrackLike) {
            val t = title?.trim().orEmpty()
            val a = artist?.trim().orEmpty()
            if (t.isNotEmpty() && a.isNotEmpty()) return "$a $EM_DASH $t"
            if (t.isNotEmpty()) return t
            val r = raw?.trim().orEmpty()
            if (r.isNotEmpty()) return r
        }
        return stationName?.trim().orEmpty()
    }

    companion object {
        const val EM_DASH = "\u2014"

        /** Station-derived fallback - never treated as a real track. */
        fun stationOnly(
            stationId: String?,
            stationName: String?,
            nowMs: Long,
            source: NowPlayingSource = NowPlayingSource.STATION
        ): NowPlayingMetadata = NowPlayingMetadata(
            stationId = stationId,
            stationName = stationName,
            raw = null,
            artist = null,
            title = null,
            source = if (source.isTrackCarrying) NowPlayingSource.STATION else source,
            receivedAtMs = nowMs,
            fingerprint = fingerprintOf(stationId, null, null, null),
            isTrackLike = false
        )

        /**
         * Station-scoped fingerprint: stationId plus artist and title, or the
         * normalized raw string when there is no title.
         */
        fun fingerprintOf(
            stationId: String?,
            artist: String?,
            title: String?,
            raw: String?
        ): String {
            // The station id leads the key, so the same song on two stations yields two
            // fingerprints.
            val sid = TextNormalizer.fold(stationId ?: "").trim()
            val core = when {
                title.isNullOrBlank().not() ->
                    "t\u001f${TextNormalizer.fold(artist ?: "").trim()}\u001f${TextNormalizer.fold(title!!).trim()}"
                raw.isNullOrBlank().not() -> "r\u001f${TextNormalizer.fold(raw!!).trim()}"
                else -> "none"
            }
            return "$sid\u001f$core"
        }
    }
}
