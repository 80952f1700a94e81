package net.torlazo.radio.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.StationStreamEndpoint

/**
 * Builds [MediaItem] objects for live-stream playback from a [RadioStation] domain model.
 *
 * - Stream URL is enforced to HTTPS when possible.
 * - Cleartext allow-list hosts keep original HTTP URLs untouched.
 * - Artwork URI is delegated to [ArtworkUrlPolicy].
 * - Stream body bytes are never read or logged.
 */
object StationMediaFactory {

    /** Build a [MediaItem] from a [RadioStation]. */
    fun toMediaItem(
        station: RadioStation,
        fallbackArtworkUri: String? = null,
        endpoint: StationStreamEndpoint? = null,
    ): MediaItem {
        // All field selection happens in toSpec, so the Media3 item and the plain spec always
        // agree on URL, title, artwork and MIME type.
        val spec = toSpec(station, fallbackArtworkUri, endpoint)

        // Null when the artwork is missing, blank or unparseable; the item is then built without
        // artwork rather than failing.
        val artworkUri = safeUri(spec.artworkUri)
        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(spec.title)
            .setArtist(spec.subtitle)
            .setAlbumTitle(spec.subtitle)
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
        if (artworkUri != null) {
            metadataBuilder.setArtworkUri(artworkUri)
        }

        // The live configuration marks the item as a live stream. MIME type is set only when one
        // was inferred; otherwise the player detects the format.
        return MediaItem.Builder()
            .setMediaId(spec.mediaId)
            .setUri(spec.streamUri)
            .apply { if (spec.mimeType != null) setMimeType(spec.mimeType) }
            .setMediaMetadata(metadataBuilder.build())
            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
            .build()
    }

    /** Returns a plain spec (no Android/Media3 dependency). */
    fun toSpec(
        station: RadioStation,
        fallbackArtworkUri: String? = null,
        endpoint: StationStreamEndpoint? = null,
    ): StationMediaSpec {
        // An endpoint URL overrides the station URL. An unsupported scheme resolves to an empty
        // string, which is still used as the stream URI.
        val resolved = StreamUrlPolicy.resolvePlaybackUrl(endpoint?.url ?: station.streamUrl)
        // A blank country counts as absent and falls back to countryCode; if both are blank the
        // subtitle is null.
        val subtitle = station.country?.takeIf { it.isNotBlank() }
            ?: station.countryCode?.takeIf { it.isNotBlank() }

        // The fallback is used only when the policy yields no URL from the logo or poster.
        val artwork = ArtworkUrlPolicy.resolve(station.logoUrl, station.posterUrl).url
            ?: fallbackArtworkUri

        return StationMediaSpec(
            mediaId = station.id,
            streamUri = resolved.url,
            title = station.name,
            subtitle = subtitle,
            artworkUri = artwork,
            upgradedToHttps = resolved.upgradedToHttps,
            mimeType = StreamMimeType.infer(resolved.url, endpoint?.codec ?: station.codec),
            isLive = true,
        )
    }

    private fun safeUri(url: String?): Uri? {
        if (url.isNullOrBlank()) return null
        return runCatching { Uri.parse(url) }.getOrNull()
    }
}
