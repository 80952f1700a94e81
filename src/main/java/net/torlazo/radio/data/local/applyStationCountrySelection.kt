/*
 * Saves sanitized station country codes to mutable preferences, or removes the key if none remain.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import net.torlazo.radio.data.country.StationCountryPreferences

internal fun applyStationCountrySelection(prefs: MutablePreferences, codes: Set<String>) {
    val clean = StationCountryPreferences.sanitizeCodes(codes)
    // Removal reads as empty in applyStationCountryMode, turning SELECTED into ALL.
    if (clean.isEmpty()) {
        prefs.remove(UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION)
    } else {
        prefs[UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION] = clean
    }
}
