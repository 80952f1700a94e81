/*
 * Turns one RadioStation into search fields whose name, country, languages and tags are already
 * normalized and tokenized. The companion factory reads the station once and routes each field
 * through SearchNormalizer, StationBrowseLogic or CountryDisplayNames.
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation

/**
 * Precomputed per-station search fields.
 */
data class StationSearchDocument(
    val station: RadioStation,
    val normalizedName: String,
    val rawNameLower: String,
    /** Tokens of the normalized station name. */
    val nameTokens: List<String>,
    val countryCode: String?,
    val countryNameNorm: String?,
    val languageKeys: Set<String>,
    val tagTokens: Set<String>,
    val isCurated: Boolean,
) {
    companion object {
        fun of(station: RadioStation): StationSearchDocument {
            val normalizedName = SearchNormalizer.normalize(station.name)
            val languages = buildSet {
                // A null language leaves languageKeys empty. Otherwise each split part adds its
                // canonical key and its normalized text, and the set keeps one copy when the two
                // are equal.
                station.language?.let { lang ->
                    StationBrowseLogic.splitLanguageParts(lang).forEach { part ->
                        add(StationBrowseLogic.canonicalLanguageKey(part))
                        // Skips an empty normalized part so blank text never becomes a key.
                        SearchNormalizer.normalize(part).takeIf { it.isNotEmpty() }?.let { add(it) }
                    }
                }
            }
            // Tag tokens, category tokens and category keys share one set, so a word from several
            // sources is stored once.
            val tags = buildSet {
                station.tags.forEach { addAll(SearchNormalizer.tokenize(it)) }
                station.category?.let { addAll(SearchNormalizer.tokenize(it)) }
                addAll(StationBrowseLogic.categoryKeysFor(station))
            }
            // nameTokens splits on single spaces and drops empty pieces. countryNameNorm is null
            // when the country is missing or normalizes to empty.
            return StationSearchDocument(
                station = station,
                normalizedName = normalizedName,
                rawNameLower = station.name.trim().lowercase(),
                nameTokens = normalizedName.split(' ').filter { it.isNotEmpty() },
                countryCode = CountryDisplayNames.normalize(station.countryCode)?.lowercase(),
                countryNameNorm = station.country?.let { SearchNormalizer.normalize(it) }?.takeIf { it.isNotEmpty() },
                languageKeys = languages,
                tagTokens = tags,
                isCurated = station.isCurated,
            )
        }
    }
}
