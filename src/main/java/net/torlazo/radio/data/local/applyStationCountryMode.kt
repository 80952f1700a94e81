package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryPreferences

/** Station country filter actually takes effect only when the user has chosen 1+ codes; fall back to ALL otherwise. */
internal fun applyStationCountryMode(prefs: MutablePreferences, mode: CountryFilterMode) {
    // This reads the stored selection, so when both change, write the selection before the mode.
    val selection = StationCountryPreferences.sanitizeCodes(prefs[UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION].orEmpty())
    val effective = if (mode == CountryFilterMode.SELECTED && selection.isEmpty()) {
        CountryFilterMode.ALL
    } else {
        mode
    }
    // Stored as the enum name, so renaming a constant changes the saved value.
    prefs[UserPreferencesRepository.KEY_STATION_COUNTRY_MODE] = effective.name
}
