/*
 * Picks one artwork URL for a station by trying the logo first and falling back to the poster, and
 * reports which candidate won. normalizeCandidate checks each candidate: https passes unchanged,
 * http is rewritten to https only for hosts in httpsUpgradeHosts, and anything else is dropped.
 * When an http candidate is dropped, its host is carried out in the result.
 */
package net.torlazo.radio.data

import java.net.URI
import java.util.Locale

/**
 * Pure artwork URL selection and normalization for station logos.
 * Keeps URLs unchanged except for explicit http→https host upgrades.
 */
object ArtworkUrlPolicy {
    enum class ArtworkSource {
        Logo,
        Poster,
        None,
    }

    /**
     * rejectedHttpHost is never set when the logo wins; otherwise it holds the host of a dropped
     * http logo, or of a dropped poster when nothing resolved.
     */
    data class ResolvedArtwork(
        val url: String?,
        val source: ArtworkSource,
        val upgradedToHttps: Boolean,
        val rejectedHttpHost: String? = null,
    )

    private data class Normalized(
        val url: String?,
        val upgradedToHttps: Boolean = false,
        val rejectedHttpHost: String? = null,
    )

    /**
     * Hosts whose http:// artwork URLs are upgraded to https://;
     * plain HTTP from any other host is rejected.
     */
    val httpsUpgradeHosts = setOf(
        "datacache.radio.si",
        "data.radio.si",
        "media.totiradio.si",
        "media.radio1.si",
        "media.radiomaxi.si",
        "cdn1.radio.si",
    )

    /**
     * Example: an http logo from an unlisted host plus an https poster gives the poster, source
     * Poster, and the logo's host in rejectedHttpHost.
     */
    fun resolve(
        logoUrl: String?,
        posterUrl: String? = null,
    ): ResolvedArtwork {
        val logo = normalizeCandidate(logoUrl)
        if (logo.url != null) {
            return ResolvedArtwork(
                url = logo.url,
                source = ArtworkSource.Logo,
                upgradedToHttps = logo.upgradedToHttps,
            )
        }
        val poster = normalizeCandidate(posterUrl)
        if (poster.url != null) {
            return ResolvedArtwork(
                url = poster.url,
                source = ArtworkSource.Poster,
                upgradedToHttps = poster.upgradedToHttps,
                rejectedHttpHost = logo.rejectedHttpHost,
            )
        }
        /**
         * When both candidates fail, the logo's rejected host is preferred over the poster's.
         */
        return ResolvedArtwork(
            url = null,
            source = ArtworkSource.None,
            upgradedToHttps = false,
            rejectedHttpHost = logo.rejectedHttpHost ?: poster.rejectedHttpHost,
        )
    }

    fun resolveForStation(logoUrl: String?, posterUrl: String?): String? =
        resolve(logoUrl, posterUrl).url

    private fun normalizeCandidate(raw: String?): Normalized {
        // Null, blank and the literal text "null" in any case all count as no candidate.
        val trimmed = raw?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
            ?: return Normalized(null)

        // A malformed string yields no URI, so scheme is null and the else branch drops it.
        val uri = runCatching { URI(trimmed) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        // The host is lowercased before the set lookup, so entries in httpsUpgradeHosts must be
        // lowercase to match.
        val host = uri?.host?.lowercase()

        when (scheme) {
            "https" -> return Normalized(url = trimmed)
            "http" -> {
                if (host != null && host in httpsUpgradeHosts) {
                    // The scheme may be written in any case, so drop its four characters directly.
                    val upgraded = "https" + trimmed.substring("http".length)
                    return Normalized(url = upgraded, upgradedToHttps = true)
                }
                // host can be null here, so a dropped http candidate may report no host.
                return Normalized(url = null, rejectedHttpHost = host)
            }
            else -> return Normalized(url = null)
        }
    }
}
