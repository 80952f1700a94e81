/*
 * Turns a list of RadioStation records into browse facets and a filtered, ordered result list.
 * Genre keys come from a station's category plus any tags that hit the genre vocabulary. Language
 * keys come from splitting the free-text language field and mapping aliases to short codes. Facet
 * counting and the match functions share the same normalization, so an option's key selects
 * exactly the stations it was counted from. filterAndSort narrows stations by facets first, then
 * either sorts them or ranks them by the text query before an optional re-sort.
 */
package net.torlazo.radio.data

import java.util.Locale

import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.StationFacetEngine
import net.torlazo.radio.data.search.StationFilterState
import net.torlazo.radio.data.search.StationSearchDocument
import net.torlazo.radio.data.search.StationSearchEngine
import net.torlazo.radio.data.search.StationSearchIndex
import net.torlazo.radio.util.TextNormalizer

object StationBrowseLogic {

    /**
     * Canonical genre vocabulary. This is the list station tags are matched against;
     * tags not listed here are dropped by `categoryKeysFor`.
     */
    val GENRE_VOCABULARY: Map<String, String> = linkedMapOf(
        "pop" to "Pop",
        "rock" to "Rock",
        "retro" to "Retro",
        "regional" to "Regional",
        "dance" to "Dance",
        "folk" to "Folk",
        "classical" to "Classical",
        "country" to "Country",
        "talk" to "Talk",
        "news" to "News",
        "seasonal" to "Seasonal",
        "international" to "International",
        "chill" to "Chill",
        "latin" to "Latin",
        "alternative" to "Alternative",
        "jazz" to "Jazz",
        "electronic" to "Electronic",
        "house" to "House",
        "techno" to "Techno",
        "ambient" to "Ambient",
        "metal" to "Metal",
        "indie" to "Indie",
        "soul" to "Soul",
        "blues" to "Blues",
        "reggae" to "Reggae",
        "gospel" to "Gospel",
        "punk" to "Punk",
        "hip-hop" to "Hip-Hop",
        "hip hop" to "Hip-Hop",
        "rnb" to "R&B",
        "r&b" to "R&B",
    )

    /**
     * Keys must already be in folded lowercase form, because canonicalLanguageKey looks them up
     * only after TextNormalizer.fold and lowercasing. A part with no alias passes through as its
     * folded text, so "Klingon" becomes "klingon".
     */
    private val LANGUAGE_ALIASES: Map<String, String> = mapOf(
        "sl" to "sl", "slo" to "sl", "slv" to "sl", "slovenian" to "sl", "slovenscina" to "sl", "slovensko" to "sl",
        "en" to "en", "eng" to "en", "english" to "en",
        "de" to "de", "ger" to "de", "deu" to "de", "german" to "de", "deutsch" to "de",
        "it" to "it", "ita" to "it", "italian" to "it", "italiano" to "it",
        "es" to "es", "spa" to "es", "spanish" to "es", "espanol" to "es", "español" to "es",
        "fr" to "fr", "fra" to "fr", "fre" to "fr", "french" to "fr", "francais" to "fr",
        "hr" to "hr", "hrv" to "hr", "croatian" to "hr",
        "sr" to "sr", "srp" to "sr", "serbian" to "sr",
        "bs" to "bs", "bosnian" to "bs",
        "ru" to "ru", "rus" to "ru", "russian" to "ru",
        "pt" to "pt", "por" to "pt", "portuguese" to "pt",
        "pl" to "pl", "pol" to "pl", "polish" to "pl",
        "hu" to "hu", "hun" to "hu", "hungarian" to "hu",
        "nl" to "nl", "dut" to "nl", "nld" to "nl", "dutch" to "nl",
        "cs" to "cs", "cze" to "cs", "ces" to "cs", "czech" to "cs",
        "sk" to "sk", "svk" to "sk", "slovak" to "sk",
        "uk" to "uk", "ukr" to "uk", "ukrainian" to "uk",
        "sq" to "sq", "alb" to "sq", "albanian" to "sq",
        "el" to "el", "gre" to "el", "greek" to "el",
        "tr" to "tr", "tur" to "tr", "turkish" to "tr",
        "ar" to "ar", "ara" to "ar", "arabic" to "ar",
        "zh" to "zh", "chi" to "zh", "chinese" to "zh",
        "ja" to "ja", "jpn" to "ja", "japanese" to "ja",
    )

    /**
     * Keyed by the canonical codes that LANGUAGE_ALIASES produces; a code without an entry gets
     * its first letter capitalized by languageDisplayLabel.
     */
    private val LANGUAGE_LABELS: Map<String, String> = mapOf(
        "sl" to "Slovenian",
        "en" to "English",
        "de" to "German",
        "it" to "Italian",
        "es" to "Spanish",
        "fr" to "French",
        "hr" to "Croatian",
        "sr" to "Serbian",
        "bs" to "Bosnian",
        "ru" to "Russian",
        "pt" to "Portuguese",
        "pl" to "Polish",
        "hu" to "Hungarian",
        "nl" to "Dutch",
        "cs" to "Czech",
        "sk" to "Slovak",
        "uk" to "Ukrainian",
        "sq" to "Albanian",
        "el" to "Greek",
        "tr" to "Turkish",
        "ar" to "Arabic",
        "zh" to "Chinese",
        "ja" to "Japanese",
    )

    /** Normalize a raw tag/category into a stable vocabulary key (e.g. "Classic Rock" -> "classic rock"). */
    fun normalizeCategoryKey(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Trims, folds and lowercases; for example "  Classic   Rock " becomes "classic   rock"
        // here and "classic rock" after the whitespace collapse below.
        val folded = TextNormalizer.fold(raw.trim()).lowercase(Locale.ROOT).trim()
        // Returns null rather than an empty key when nothing is left after folding and trimming.
        if (folded.isEmpty()) return null
        return folded.replace(Regex("\\s+"), " ")
    }

    /**
     * The vocabulary label wins, then the trimmed hint, then the key with its first letter
     * capitalized. So "hip hop" gives "Hip-Hop"; "classic rock" with hint " Classic Rock " gives
     * "Classic Rock", and without a hint gives "Classic rock".
     */
    fun displayCategoryLabel(key: String, originalHint: String? = null): String {
        GENRE_VOCABULARY[key]?.let { return it }
        originalHint?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return key.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
    }

    /**
     * The genre facet keys a station falls under. The station's `category` is always included
     * as a single normalized key; `tags` count only when they exactly match one of the
     * canonical vocabulary entries.
     */
    fun categoryKeysFor(station: RadioStation): Set<String> {
        // The linked set keeps the category key first and tag order after it, and it collapses
        // duplicates. A station with category "Rock" and tag "rock" therefore yields the single
        // key "rock".
        val keys = linkedSetOf<String>()
        normalizeCategoryKey(station.category)?.let { key -> keys += key }
        for (tag in station.tags) {
            val key = normalizeCategoryKey(tag) ?: continue
            if (key in GENRE_VOCABULARY) keys += key
        }
        return keys
    }

    fun matchesCategory(station: RadioStation, categoryKey: String?): Boolean {
        if (categoryKey.isNullOrBlank()) return true
        // The filter value is normalized the same way as station keys, so passing "Classic  Rock"
        // selects stations keyed "classic rock".
        val target = normalizeCategoryKey(categoryKey) ?: return true
        return target in categoryKeysFor(station)
    }

    fun categories(stations: List<RadioStation>): List<CategoryOption> {
        val counts = linkedMapOf<String, Int>()
        val labels = linkedMapOf<String, String>()
        for (station in stations) {
            // categoryKeysFor returns a set, so each station adds at most one to any key's count.
            for (key in categoryKeysFor(station)) {
                counts[key] = (counts[key] ?: 0) + 1
                // The first station seen for a key fixes its label. Its category is the hint, but
                // a hint only matters for category keys outside the vocabulary, since tag keys are
                // always vocabulary entries.
                labels.putIfAbsent(key, displayCategoryLabel(key, station.category))
            }
        }
        return counts.entries
            .map { (key, count) ->
                CategoryOption(
                    key = key,
                    label = labels[key] ?: displayCategoryLabel(key),
                    stationCount = count,
                )
            }
            .sortedWith(compareBy<CategoryOption> { it.label.lowercase(Locale.ROOT) }.thenBy { it.key })
    }

    fun primaryLanguageKey(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Only the first listed part counts: "English, German" gives "en". A value made only of
        // separators or the word "null" gives null.
        val first = splitLanguageParts(raw).firstOrNull() ?: return null
        return canonicalLanguageKey(first)
    }

    /**
     * The full stop is a separator too. "Slovenian/English; null" splits into ["Slovenian",
     * "English"], and the literal "null" part is dropped in any letter case.
     */
    fun splitLanguageParts(raw: String): List<String> =
        raw.split(',', ';', '/', '|', '.')
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    fun canonicalLanguageKey(part: String): String {
        val folded = TextNormalizer.fold(part).lowercase(Locale.ROOT).trim()
        return LANGUAGE_ALIASES[folded] ?: folded
    }

    fun languageDisplayLabel(key: String): String =
        LANGUAGE_LABELS[key]
            ?: key.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }

    /**
     * A blank key means no filter. A station with no language never matches a non-blank key, and
     * both sides are canonicalized, so "German" and "de" both select a station listed as
     * "Deutsch".
     */
    fun matchesLanguage(station: RadioStation, languageKey: String?): Boolean {
        if (languageKey.isNullOrBlank()) return true
        val target = canonicalLanguageKey(languageKey)
        val raw = station.language ?: return false
        return splitLanguageParts(raw).any { canonicalLanguageKey(it) == target }
    }

    /**
     * Unlike matchesLanguage, the set entries are compared as given, so they must already be
     * canonical codes such as "en".
     */
    fun matchesAnyLanguage(station: RadioStation, languageKeys: Set<String>): Boolean {
        if (languageKeys.isEmpty()) return true
        val raw = station.language ?: return false
        return splitLanguageParts(raw).any { canonicalLanguageKey(it) in languageKeys }
    }

    fun languages(stations: List<RadioStation>): List<LanguageOption> {
        val counts = linkedMapOf<String, Int>()
        for (station in stations) {
            val raw = station.language ?: continue
            // The per-station set stops "English, eng" from counting that station twice under
            // "en".
            val seen = linkedSetOf<String>()
            for (part in splitLanguageParts(raw)) {
                val key = canonicalLanguageKey(part)
                if (seen.add(key)) {
                    counts[key] = (counts[key] ?: 0) + 1
                }
            }
        }
        return counts.entries
            .map { (key, count) ->
                LanguageOption(
                    key = key,
                    label = languageDisplayLabel(key),
                    stationCount = count,
                )
            }
            .sortedWith(compareBy<LanguageOption> { it.label.lowercase(Locale.ROOT) }.thenBy { it.key })
    }

    fun filterAndSort(
        stations: List<RadioStation>,
        query: String,
        countryCodes: Set<String> = emptySet(),
        categoryKey: String?,
        languageKey: String?,
        sortMode: StationSortMode,
        favoriteIds: Set<String>,
        recentIds: List<String>,
        searchIndex: StationSearchIndex? = null,
        filterState: StationFilterState? = null,
    ): List<RadioStation> {
        // A non-empty filterState replaces countryCodes, categoryKey and languageKey entirely;
        // those three parameters are ignored on this branch.
        val facetFiltered = if (filterState != null && !filterState.isEmpty) {
            stations.filter { StationFacetEngine.matches(it, filterState) }
        } else {
            // Codes that normalize to null are dropped. If every supplied code is dropped, the set
            // is empty and matchesCountries lets all stations through.
            val normalizedCountryCodes = countryCodes.mapNotNull(CountryDisplayNames::normalize).toSet()
            stations
                .asSequence()
                .filter { station -> matchesCountries(station, normalizedCountryCodes) }
                .filter { station -> matchesCategory(station, categoryKey) }
                .filter { station -> matchesLanguage(station, languageKey) }
                .toList()
        }
        // With a blank query no search documents are built and the facet result goes straight to
        // sort.
        if (query.isBlank()) {
            return sort(facetFiltered, sortMode, favoriteIds, recentIds)
        }

        // A prebuilt document from the index is preferred, and one is built on the spot for
        // stations the index lacks or when no index is given.
        val documents = facetFiltered.map { station ->
            searchIndex?.documentFor(station) ?: StationSearchDocument.of(station)
        }
        val ranked = StationSearchEngine.rank(documents, query)
        // Under Recommended the text relevance order is kept; other modes re-sort the ranked list.
        if (sortMode == StationSortMode.Recommended) {
            return ranked
        }
        return sort(ranked, sortMode, favoriteIds, recentIds)
    }

    fun sort(
        stations: List<RadioStation>,
        sortMode: StationSortMode,
        favoriteIds: Set<String>,
        recentIds: List<String>,
    ): List<RadioStation> = when (sortMode) {
        StationSortMode.Recommended -> stations.sortedWith(StationCatalogMerger.stationComparator())
        // The id tie-break gives a fixed order for stations whose names differ only in case.
        StationSortMode.NameAsc -> stations.sortedWith(compareBy<RadioStation> { it.name.lowercase(Locale.ROOT) }.thenBy { it.id })
        // Names descend but the id tie-break still ascends.
        StationSortMode.NameDesc -> stations.sortedWith(compareByDescending<RadioStation> { it.name.lowercase(Locale.ROOT) }.thenBy { it.id })
        StationSortMode.FavoritesFirst -> stations.sortedWith(
            compareByDescending<RadioStation> { it.id in favoriteIds }
                .then(StationCatalogMerger.stationComparator()),
        )
        StationSortMode.RecentlyPlayedFirst -> {
            // associate keeps the last index for a repeated id. With recentIds ["b", "a", "b"], b
            // maps to 2 and a to 1, so a sorts before b.
            val order = recentIds.withIndex().associate { it.value to it.index }
            stations.sortedWith(
                compareBy<RadioStation> { order[it.id] ?: Int.MAX_VALUE }
                    .then(StationCatalogMerger.stationComparator()),
            )
        }
    }

    /**
     * Any sort mode other than Recommended counts as an active filter. Neither the text query nor
     * a StationFilterState is considered here.
     */
    fun hasActiveBrowseFilters(
        countryCodes: Set<String>,
        categoryKey: String?,
        languageKey: String?,
        sortMode: StationSortMode,
    ): Boolean =
        countryCodes.isNotEmpty() ||
            !categoryKey.isNullOrBlank() ||
            !languageKey.isNullOrBlank() ||
            sortMode != StationSortMode.Recommended

    fun matchesCountries(station: RadioStation, countryCodes: Set<String>): Boolean {
        if (countryCodes.isEmpty()) return true
        // Stations without a recognised country match only the "ZZ" code.
        val stationCode = CountryDisplayNames.normalize(station.countryCode)
            ?: return countryCodes.contains("ZZ")
        return stationCode in countryCodes
    }
}
