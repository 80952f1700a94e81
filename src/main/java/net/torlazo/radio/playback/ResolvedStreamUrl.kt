/*
 * Pairs a stream URL with its host and its HTTPS-upgrade and cleartext flags.
 */
package net.torlazo.radio.playback

internal data class ResolvedStreamUrl(
    val url: String,
    val upgradedToHttps: Boolean,
    val requiresCleartext: Boolean,
    val host: String?,
)
