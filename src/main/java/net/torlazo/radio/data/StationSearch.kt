/*
 * Filters stations by passing all criteria to StationBrowseLogic, and builds the country list with
 * a station count per country.
 */
package net.torlazo.radio.data

import net.torlazo.radio.data.model.RadioStation

/**
 * Free-text station search and country aggregation.
 */
object StationSearch {

    /**
     * A single country code is wrapped in a one-element set; null becomes an empty set.
     */
    fun filter(
        stations: List<RadioStation>,
        query: String,
        countryCode: String?,
        categoryKey: String? = null,
        languageKey: String? = null,
        sortMode: StationSortMode = StationSortMode.Recommended,
        favoriteIds: Set<String> = emptySet(),
        recentIds: List<String> = emptyList(),
    ): List<RadioStation> = StationBrowseLogic.filterAndSort(
        stations = stations,
        query = query,
        countryCodes = countryCode?.let { setOf(it) }.orEmpty(),
        categoryKey = categoryKey,
        languageKey = languageKey,
        sortMode = sortMode,
        favoriteIds = favoriteIds,
        recentIds = recentIds,
    )

    fun countries(stations: List<RadioStation>): List<CountryOption> = stations
        .asSequence()
        .map { station ->
            val code = CountryDisplayNames.normalize(station.countryCode) ?: "ZZ"
            val label = station.country?.trim()?.takeIf { it.isNotEmpty() } ?: code
            code to label
        }
        .groupBy({ it.first }, { it.second })
        .map { (code, labels) ->
            val bestLabel = labels.firstOrNull { it != code } ?: code
            CountryOption(
                code = code,
                label = bestLabel,
                stationCount = labels.size,
            )
        }
        .sortedWith(compareBy({ it.label.lowercase() }, { it.code }))
}
