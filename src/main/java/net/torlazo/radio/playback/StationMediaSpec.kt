package net.torlazo.radio.playback

/**
 * Pure-data description of a live-stream media item: no Android `Uri` types.
 */
data class StationMediaSpec(
    val mediaId: String,
    val streamUri: String,
    val title: String,
    val subtitle: String?,
    val artworkUri: String?,
    val upgradedToHttps: Boolean,
    val mimeType: String?,
    val isLive: Boolean = true,
)
