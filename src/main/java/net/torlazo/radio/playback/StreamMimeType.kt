package net.torlazo.radio.playback

/**
 * Infers the most likely MIME type for a live station stream URL and optional codec string.
 *
 * Pure logic — never reads network bytes.
 *
 * Returned values:
 * - `"application/x-mpegURL"` for HLS manifests
 * - `"audio/mpeg"` for MP3 / MPEG audio
 * - `"audio/mp4a-latm"` or `"audio/mp4"` for AAC / MP4 audio
 * - `"audio/ogg"` for Ogg Vorbis / Ogg Opus
 * - `null` for any other / unknown URL (let ExoPlayer detect)
 */
object StreamMimeType {

    fun infer(streamUrl: String, codec: String?): String? {
        // Lowercasing makes the extension checks case-insensitive. The endsWith checks miss URLs
        // with a query string, except for ".aac?".
        val url = streamUrl.trim().lowercase()
        val codecNorm = codec?.trim()?.lowercase().orEmpty()

        // The first match wins. An ".m3u8" URL is HLS even when the codec says "aac", and "aac" is
        // tested before the broader mp4 checks.
        return when {
            url.contains(".m3u8") || codecNorm == "hls" -> "application/x-mpegURL"
            codecNorm.contains("aac") || url.endsWith(".aac") || url.contains(".aac?") -> "audio/mp4a-latm"
            codecNorm.contains("mp4") || codecNorm.contains("m4a") ||
                url.endsWith(".m4a") || url.endsWith(".mp4") -> "audio/mp4"
            codecNorm.contains("ogg") || url.endsWith(".ogg") || url.endsWith(".opus") -> "audio/ogg"
            codecNorm.contains("mp3") || codecNorm.contains("mpeg") ||
                url.endsWith(".mp3") || url.contains("/mp3") || url.contains("mpeg") -> "audio/mpeg"
            else -> null
        }
    }
}
