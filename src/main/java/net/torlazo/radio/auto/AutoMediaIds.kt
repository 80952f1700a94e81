/*
 * Builders prefix raw values into media ids, and the is-checks and parse functions read them back
 * by prefix, so each builder and its parser share one prefix constant. Country codes are
 * upper-cased with Locale.ROOT on both sides, so country("de") gives "country:DE" and parsing
 * "country:de" still returns "DE". Ids with no known prefix are still treated as stations when
 * they look like a bare id.
 */
package net.torlazo.radio.auto

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Android Auto media-id scheme for browse nodes and stations.
 *
 * Sections    -> section:<id>
 * Categories  -> category:<key>
 * Countries   -> country:<code>
 * Stations    -> station:<id>
 *
 * Constraints:
 * - category keys and country codes are URL-encoded
 * - stream URLs are never accepted as station ids
 */
object AutoMediaIds {
    const val ROOT = "root"

    private const val PREFIX_SECTION = "section:"
    private const val PREFIX_STATION = "station:"

    const val SECTION_ALL = "section:all"
    const val SECTION_CATEGORIES = "section:categories"
    const val SECTION_COUNTRIES = "section:countries"
    const val SECTION_FOR_YOU = "section:for_you"
    const val SECTION_RECENTS = "section:recents"
    const val SECTION_FAVORITES = "section:favorites"

    private const val PREFIX_CATEGORY = "category:"
    private const val PREFIX_COUNTRY = "country:"

    fun station(stationId: String) = PREFIX_STATION + stationId

    fun category(key: String) = PREFIX_CATEGORY + encode(key)

    fun country(code: String) = PREFIX_COUNTRY + encode(code.uppercase(Locale.ROOT))

    fun isRoot(mediaId: String) = mediaId == ROOT

    fun isSection(mediaId: String) = mediaId.startsWith(PREFIX_SECTION)

    fun isCategory(mediaId: String) = mediaId.startsWith(PREFIX_CATEGORY)

    fun isCountry(mediaId: String) = mediaId.startsWith(PREFIX_COUNTRY)

    /**
     * A bare id also counts: "abc123" passes, while "root", "a/b" and "x:y" do not.
     */
    fun isStation(mediaId: String) = mediaId.startsWith(PREFIX_STATION) || (!isRoot(mediaId) && looksLikeBareStationId(mediaId))

    fun isBrowsableParent(mediaId: String) = isRoot(mediaId) || isSection(mediaId) || isCategory(mediaId) || isCountry(mediaId)

    fun parseStationId(mediaId: String?): String? {
        if (mediaId.isNullOrBlank()) return null

        val sanitized = mediaId.trim()
        if (sanitized.startsWith("http://", ignoreCase = true) || sanitized.startsWith("https://", ignoreCase = true)) {
            return null
        }

        return when {
            sanitized.startsWith(PREFIX_STATION) -> {
                val id = sanitized.removePrefix(PREFIX_STATION)
                if (id.isBlank() || id.contains("://")) null else id
            }
            // Root contains no ':' or '/', so without this branch it would fall through and be
            // returned as a bare station id.
            sanitized.startsWith(PREFIX_SECTION) ||
                sanitized.startsWith(PREFIX_CATEGORY) ||
                sanitized.startsWith(PREFIX_COUNTRY) ||
                sanitized == ROOT -> null
            looksLikeBareStationId(sanitized) -> sanitized
            else -> null
        }
    }

    fun parseCategoryKey(mediaId: String): String? {
        if (!isCategory(mediaId)) return null
        val encoded = mediaId.removePrefix(PREFIX_CATEGORY)
        // "category:" with nothing after it decodes to an empty key and returns null.
        return decode(encoded).takeIf { it.isNotBlank() }
    }

    fun parseCountryCode(mediaId: String): String? {
        if (!isCountry(mediaId)) return null
        val encoded = mediaId.removePrefix(PREFIX_COUNTRY)
        // Decoding runs before upper-casing, so "country:gb" decodes to "gb" and returns "GB"; a
        // blank result gives null.
        return decode(encoded).uppercase(Locale.ROOT).takeIf { it.isNotBlank() }
    }

    private fun looksLikeBareStationId(id: String): Boolean {
        if (id.isBlank()) return false
        if (id.contains("://")) return false
        if (id.contains('/')) return false
        if (id.contains(':')) return false
        return true
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }

    private fun decode(value: String): String {
        // A malformed escape such as a lone '%' makes URLDecoder throw; in that case the raw input
        // is returned unchanged.
        return runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }
            .getOrDefault(value)
    }
}
