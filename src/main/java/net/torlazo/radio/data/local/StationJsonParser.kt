/*
 * Turns station catalog JSON into RadioStation objects. JsonReader first reads the text into lists
 * and maps, and extractEntries finds the array of entry objects. parseEntry then maps each entry,
 * trying several alternative key spellings for each field and rejecting entries that lack an id, a
 * name or a stream URL. The surviving stations go through StationCatalogMerger.merge, and the
 * result reports the raw and rejected counts. Each call keeps its own state, so calls don't depend
 * on one another.
 */
package net.torlazo.radio.data.local

import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.StationThemeHint

class StationJsonParser {
    /**
     * rawCount is the number of entry objects found, and invalidCount is how many of those
     * parseEntry rejected; for example, 10 entries with 3 rejected give a validCount of 7.
     */
    data class ParseResult(
        val stations: List<RadioStation>,
        val rawCount: Int,
        val invalidCount: Int,
    ) {
        val validCount: Int get() = rawCount - invalidCount
    }

    fun parse(json: String, forceCurated: Boolean = false): ParseResult {
        // Any exception from reading the text, such as malformed JSON, produces an empty result
        // with zero counts instead of propagating.
        val root = try {
            JsonReader(json).readValue()
        } catch (e: Exception) {
            return ParseResult(emptyList(), 0, 0)
        }
        val entries = extractEntries(root)
        var invalid = 0
        val stations = entries.mapNotNull { entry ->
            parseEntry(entry, forceCurated).also { if (it == null) invalid += 1 }
        }
        val deduped = StationCatalogMerger.merge(stations)
        return ParseResult(deduped, entries.size, invalid)
    }

    fun parseList(json: String, forceCurated: Boolean = false): List<RadioStation> =
        parse(json, forceCurated).stations

    @Suppress("UNCHECKED_CAST")
    private fun extractEntries(root: Any?): List<Map<String, Any?>> = when (root) {
        is List<*> -> root.mapNotNull { it as? Map<String, Any?> }
        is Map<*, *> -> {
            val map = root.entries.associate { it.key.toString() to it.value }
            // An empty "stations" array gives an empty list rather than null, so the search stops
            // there and "items" and "data" are never tried.
            asObjectList(map["stations"])
                ?: asObjectList(map["items"])
                ?: asObjectList(map["data"])
                ?: emptyList()
        }
        else -> emptyList()
    }

    private fun parseEntry(entry: Map<String, Any?>, forceCurated: Boolean): RadioStation? {
        // Only an explicit false, given as a boolean or as the string "false", disables an entry;
        // a missing or unreadable value keeps it.
        if (boolean(entry, "enabled") == false) return null
        val id = string(entry, "id")
            ?: string(entry, "sourceStationUuid")
            ?: string(entry, "source_station_uuid")
            ?: string(entry, "stationId")
        val name = string(entry, "name")
        val streamUrl = string(entry, "streamUrl")
            ?: string(entry, "stream_url")
            ?: string(entry, "url")
            ?: nestedString(entry, "streams", "audio")
        if (id.isNullOrBlank() || name.isNullOrBlank() || streamUrl.isNullOrBlank()) return null

        val countryRaw = string(entry, "country")
        val explicitCode = string(entry, "countryCode") ?: string(entry, "country_code")
        val (country, countryCode) = resolveCountry(countryRaw, explicitCode)
        val category = string(entry, "category")
            ?: string(entry, "genre")
            ?: string(entry, "Genre")
        // Explicit tags come first, then the lowercased category and region, and duplicates are
        // removed; for example, tags "Jazz, news" with genre "Jazz" give ["jazz", "news"].
        val tags = buildList {
            addAll(tags(entry))
            category?.let { add(it.lowercase()) }
            string(entry, "region")?.let { add(it.lowercase()) }
        }.distinct()

        return RadioStation(
            id = id.trim(),
            name = name.trim(),
            streamUrl = streamUrl.trim(),
            logoUrl = string(entry, "logoUrl")
                ?: string(entry, "logo_url")
                ?: string(entry, "logo")
                ?: nestedString(entry, "assets", "logo"),
            homepageUrl = string(entry, "homepageUrl")
                ?: string(entry, "homepage_url")
                ?: string(entry, "homepage")
                ?: string(entry, "website"),
            country = country,
            countryCode = countryCode,
            language = normalizedText(string(entry, "language")),
            tags = tags,
            codec = normalizedText(string(entry, "codec")?.lowercase()),
            bitrateKbps = bitrateKbps(entry),
            isCurated = forceCurated || isCurated(entry),
            videoStreamUrl = string(entry, "videoStreamUrl")
                ?: string(entry, "video_stream_url")
                ?: nestedString(entry, "streams", "video"),
            posterUrl = string(entry, "posterUrl")
                ?: string(entry, "poster_url")
                ?: string(entry, "poster")
                ?: nestedString(entry, "assets", "poster"),
            theme = readThemeHint(entry),
            category = category?.trim()?.takeIf { it.isNotEmpty() },
            alternateStreamUrls = alternateStreamUrls(entry, streamUrl.trim()),
        )
    }

    private fun alternateStreamUrls(entry: Map<String, Any?>, primary: String): List<String> {
        // The elvis chain moves to the next key when a key is missing or holds null; a non-list
        // value gives an empty list.
        val raw = entry["alternateStreamUrls"] ?: entry["mirrors"] ?: entry["streamUrls"]
        // Removes blank items, the literal text "null", copies of the primary URL and duplicates.
        return (raw as? List<*>)?.mapNotNull { it?.toString()?.trim()?.takeIf { s -> s.isNotEmpty() && s != "null" } }
            ?.filter { it != primary }
            ?.distinct()
            ?: emptyList()
    }

    /**
     * Examples: code "de" with country "DE" gives (null, "DE"); "Germany" with no code gives
     * ("Germany", null); "fr" with no code gives (null, "FR"). Any 2–3 letter name, such as "USA",
     * is treated as a code.
     */
    private fun resolveCountry(countryRaw: String?, explicitCode: String?): Pair<String?, String?> {
        val code = normalizeCountryCode(explicitCode)
        val raw = countryRaw?.trim()?.takeIf { it.isNotEmpty() } ?: return null to code
        val raiCode = normalizeCountryCode(raw)
        if (code != null) {
            // Drop the country name when it merely repeats the explicit code
            val country = if (raiCode != null && raiCode == code) null else raw
            return country to code
        }
        if (raiCode != null) return null to raiCode
        return raw to null
    }

    /**
     * The literal text "null" counts as absent, the same as a missing key or an empty string.
     */
    private fun string(map: Map<String, Any?>, key: String): String? =
        map[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    @Suppress("UNCHECKED_CAST")
    private fun nestedString(map: Map<String, Any?>, parent: String, child: String): String? {
        val p = map[parent] as? Map<String, Any?> ?: return null
        return p[child]?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    }

    /**
     * Accepts real booleans or "true"/"false" strings in any case; numbers such as 1 give null.
     */
    private fun boolean(map: Map<String, Any?>, key: String): Boolean? = when (val v = map[key]) {
        is Boolean -> v
        is String -> when (v.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        else -> null
    }

    private fun tags(map: Map<String, Any?>): List<String> = when (val v = map["tags"]) {
        is List<*> -> v.mapNotNull { it?.toString()?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }.distinct()
        is String -> v.split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
        else -> emptyList()
    }

    /**
     * Numbers are truncated, so 128.9 becomes 128. Strings must be plain integers, so "128kbps"
     * gives null. Zero or a negative value gives null.
     */
    private fun bitrateKbps(map: Map<String, Any?>): Int? {
        val raw = map["bitrateKbps"] ?: map["bitrate_kbps"] ?: map["bitrate"]
        return when (raw) {
            is Number -> raw.toInt().takeIf { it > 0 }
            is String -> raw.trim().toIntOrNull()?.takeIf { it > 0 }
            else -> null
        }
    }

    /**
     * The checks run in order: isCurated, then curated, then source. An explicit isCurated false
     * returns false even when source is "curated".
     */
    private fun isCurated(map: Map<String, Any?>): Boolean {
        boolean(map, "isCurated")?.let { return it }
        boolean(map, "curated")?.let { return it }
        val source = string(map, "source")?.lowercase() ?: return false
        return source in setOf("curated", "managed")
    }

    @Suppress("UNCHECKED_CAST")
    private fun readThemeHint(map: Map<String, Any?>): StationThemeHint? {
        // The hint is read from "theme" or from the "theme" inside "raw"; if neither is an object,
        // there is no hint.
        val theme = map["theme"] as? Map<String, Any?>
            ?: (map["raw"] as? Map<String, Any?>)?.get("theme") as? Map<String, Any?>
            ?: return null
        val t = theme.entries.associate { it.key.toString() to it.value }
        // Returns the first listed key with a non-empty value, so "accent2" takes precedence over
        // "accent_2".
        fun pick(vararg keys: String): String? {
            for (key in keys) {
                val value = t[key]?.toString()?.trim()
                if (!value.isNullOrEmpty() && value != "null") return value
            }
            return null
        }
        return StationThemeHint(
            accent = pick("accent"),
            accent2 = pick("accent2", "accent_2"),
            accent3 = pick("accent3", "accent_3"),
            page = pick("page"),
            panel = pick("panel"),
            primary = pick("primary"),
            secondary = pick("secondary"),
            background = pick("background"),
        ).takeUnless { it.isEmpty }
    }

    private fun normalizedText(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    private fun normalizeCountryCode(value: String?): String? {
        val normalized = value?.trim()?.takeIf { it.isNotEmpty() }?.uppercase() ?: return null
        // The code is uppercased and must be 2 or 3 letters; "gb" becomes "GB", while "U.S." gives
        // null.
        return normalized.takeIf { it.length in 2..3 && it.all(Char::isLetter) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun asObjectList(value: Any?): List<Map<String, Any?>>? =
        (value as? List<*>)?.mapNotNull { it as? Map<String, Any?> }
}
