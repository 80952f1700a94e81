package net.torlazo.radio.playback.nowplaying

import android.net.Uri
import androidx.media3.common.MediaMetadata

/**
 * Produces the metadata exposed to the media session.
 *
 * Rules:
 * - Station identity is never promoted to a track title. When a real track
 *   is present, the **track** goes into `title` / `displayTitle` and
 *   `artist`; the **station name** goes into `station` (and is also used
 *   as album fallback when the base has no album title).
 * - When no real track is available, the base metadata is returned as is.
 */
object NowPlayingSessionMetadata {

    fun enrich(
        base: MediaMetadata,
        stationName: String?,
        stationSubtitle: String?,
        stationArtworkUri: Uri? = null,
    ): MediaMetadata {
        val rawDisplay = base.displayTitle?.toString()
        val rawTitle = base.title?.toString()
        val rawArtist = base.artist?.toString()

        // 1) Pick the strongest candidate.
        val candidate = NowPlayingNormalizer.normalize(rawDisplay)
            ?: NowPlayingNormalizer.normalize(rawTitle)

        // 2) Reject station-identity candidates outright — never promote them
        //    to track title.
        val trackStringIsStation = candidate != null &&
            NowPlayingParser.isStationIdentity(candidate, stationName, stationSubtitle)

        // Returning base unchanged leaves its existing title and artist in place.
        if (candidate == null || trackStringIsStation) {
            // Preserve base.
            return base
        }

        val parsed = NowPlayingParser.parse(candidate, stationName)
            ?: return base

        // 3) Resolve artist: parsed.artist > normalized rawArtist (if it is
        //    distinct from station + from title) > nothing.
        val rawArtistNorm = NowPlayingNormalizer.normalize(rawArtist)
            ?.takeIf {
                // stationSubtitle is passed as the country/code value, so a subtitle-like artist
                // is also rejected.
                !NowPlayingParser.isStationIdentity(it, stationName, stationSubtitle) &&
                    !NowPlayingParser.foldedEquals(it, parsed.title)
            }
        val finalArtist: String? = parsed.artist ?: rawArtistNorm

        // 4) Build.
        val builder = base.buildUpon()
            .setTitle(parsed.title)
            .setDisplayTitle(parsed.title)
        // With no usable artist, the builder keeps whatever artist base already had.
        if (!finalArtist.isNullOrBlank()) {
            builder.setArtist(finalArtist)
        }
        // 5) A non-blank station name fills the `station` slot.
        if (!stationName.isNullOrBlank()) {
            // The station name goes only into the station slot, never into the title.
            builder.setStation(stationName)
            // Album fallback when the base has no album title.
            if (base.albumTitle == null) builder.setAlbumTitle(stationName)
        }
        // Station artwork is used only when base has neither an artwork URI nor artwork data.
        if (base.artworkUri == null && base.artworkData == null && stationArtworkUri != null) {
            builder.setArtworkUri(stationArtworkUri)
        }
        return builder.build()
    }
}
