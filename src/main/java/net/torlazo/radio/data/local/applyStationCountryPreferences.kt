/*
 * Stores a country mode and selection into the preferences being edited.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import net.torlazo.radio.data.country.StationCountryPreferences

internal fun MutablePreferences.applyStationCountryPreferences(sanitized: StationCountryPreferences) {
    // The mode is stored as its enum name string.
    this[UserPreferencesRepository.KEY_STATION_COUNTRY_MODE] = sanitized.mode.name
    // With no countries selected, the selection key is removed rather than saved as an empty
    // value.
    if (sanitized.selectedCountries.isEmpty()) {
        remove(UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION)
    } else {
        this[UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION] = sanitized.selectedCountries
    }
}
