/*
 * Filters stations by a country preference and reports options and counts from the unscoped
 * catalog. scope and includes apply the same rule, so scope keeps exactly the stations for which
 * includes is true. availableCountries and stationCountFor ignore any preference and serve
 * selection screens.
 */
package net.torlazo.radio.data.country

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.StationSearch
import net.torlazo.radio.data.model.RadioStation

/**
 * Station scoping by the user's country preferences.
 */
object StationCountryScope {
    /** Stations in the user-selected country scope. */
    fun scope(
        stations: List<RadioStation>,
        preferences: StationCountryPreferences,
    ): List<RadioStation> {
        if (!preferences.isConstraining) return stations
        // Codes are sanitized again because preferences built through the constructor may hold raw
        // or non-country codes.
        val codes = StationCountryPreferences.sanitizeCodes(preferences.selectedCountries)
        // If no selected code survives sanitizing, every station is kept rather than none.
        if (codes.isEmpty()) return stations
        return stations.filter { StationBrowseLogic.matchesCountries(it, codes) }
    }

    fun includes(
        station: RadioStation,
        preferences: StationCountryPreferences,
    ): Boolean {
        if (!preferences.isConstraining) return true
        val codes = StationCountryPreferences.sanitizeCodes(preferences.selectedCountries)
        if (codes.isEmpty()) return true
        return StationBrowseLogic.matchesCountries(station, codes)
    }

    /** Real-country options from the full catalog (not scoped). */
    fun availableCountries(fullCatalog: List<RadioStation>): List<CountryOption> =
        StationSearch.countries(fullCatalog).filter { CountryDisplayNames.isRealCountryCode(it.code) }

    /** Station count for the given selection across the full catalog. */
    fun stationCountFor(
        fullCatalog: List<RadioStation>,
        selectedCodes: Set<String>,
    ): Int {
        val codes = StationCountryPreferences.sanitizeCodes(selectedCodes)
        // Unlike scope, an empty selection counts zero stations, not the whole catalog.
        if (codes.isEmpty()) return 0
        return fullCatalog.count { StationBrowseLogic.matchesCountries(it, codes) }
    }
}
