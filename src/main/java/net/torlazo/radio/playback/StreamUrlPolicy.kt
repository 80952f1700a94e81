package net.torlazo.radio.playback

import java.net.URI

/**
 * Resolves the playable URL for a station stream.
 *
 * Pure logic — no network or Android dependencies.
 *
 * Rules:
 * 1. Already-HTTPS URLs are returned unchanged.
 * 2. HTTP URLs whose host is in [httpsUpgradeHosts] are upgraded to HTTPS.
 * 3. HTTP URLs whose host is in [cleartextAudioHosts] are returned unchanged
 *    as a **plain HTTP** URL.
 * 4. Everything else is returned unchanged.
 *
 * Stream signing, redirects, vendor timestamp tokens, and proprietary headers
 * are not handled here.
 */
object StreamUrlPolicy {

    /** HTTP audio hosts that are always upgraded to HTTPS. */
    val httpsUpgradeHosts: Set<String> = setOf(
        "live.radio.si",
        "live.radio1.si",
        "mp3.rtvslo.si",
        "stream.exit.si",
    )

    /** HTTP-only audio hosts that are kept as plain HTTP. */
    val cleartextAudioHosts: Set<String> = setOf(
        "193.105.67.24",
        "77.38.12.198",
        "stream3.radiocenter.si",
    )

    internal fun resolvePlaybackUrl(rawUrl: String): ResolvedStreamUrl {
        val trimmed = rawUrl.trim()
        // Blank input yields an empty URL with no host and no cleartext flag.
        if (trimmed.isEmpty()) return ResolvedStreamUrl(trimmed, upgradedToHttps = false, requiresCleartext = false, host = null)

        // An unparseable URL leaves scheme and host null and reaches the final return, unchanged
        // and not flagged cleartext.
        val uri = runCatching { URI(trimmed) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        val host = uri?.host?.lowercase()

        // Reject obviously invalid / unsupported schemes early.
        if (scheme != null && scheme != "http" && scheme != "https") {
            // Schemes such as ftp or file yield an empty URL, not the input.
            return ResolvedStreamUrl("", upgradedToHttps = false, requiresCleartext = false, host = null)
        }

        if (scheme == "https") {
            return ResolvedStreamUrl(trimmed, upgradedToHttps = false, requiresCleartext = false, host = host)
        }

        if (scheme == "http" && host != null) {
            if (host in httpsUpgradeHosts) {
                val httpsUrl = "https${trimmed.substring(4)}"
                return ResolvedStreamUrl(httpsUrl, upgradedToHttps = true, requiresCleartext = false, host = host)
            }
            if (host in cleartextAudioHosts) {
                // Every HTTP URL with a host that is not upgraded is flagged as cleartext.
                return ResolvedStreamUrl(trimmed, upgradedToHttps = false, requiresCleartext = true, host = host)
            }
            // Unknown HTTP host -- pass through as cleartext.
            return ResolvedStreamUrl(trimmed, upgradedToHttps = false, requiresCleartext = true, host = host)
        }

        // Reached for URLs without a scheme, or HTTP URLs without a host. The URL is returned as
        // given, with no cleartext flag.
        return ResolvedStreamUrl(trimmed, upgradedToHttps = false, requiresCleartext = false, host = host)
    }

    /** Whether the URL is non-blank and starts with `https://`, ignoring case. */
    fun isHttpsArtwork(url: String?): Boolean =
        url?.takeIf { it.isNotBlank() }?.trim()?.startsWith("https://", ignoreCase = true) == true
}
