/*
 * Stores the country mode and selection in the same way as applyStationCountryPreferences, then
 * marks onboarding as done in that same edit.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import net.torlazo.radio.data.country.StationCountryPreferences

internal fun MutablePreferences.completeStationCountryOnboarding(sanitized: StationCountryPreferences) {
    this[UserPreferencesRepository.KEY_STATION_COUNTRY_MODE] = sanitized.mode.name
    if (sanitized.selectedCountries.isEmpty()) {
        remove(UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION)
    } else {
        this[UserPreferencesRepository.KEY_STATION_COUNTRY_SELECTION] = sanitized.selectedCountries
    }
    // Once this flag is set, ensureStationCountryOnboardingMigration finds it non-null and returns
    // without changing anything.
    this[UserPreferencesRepository.KEY_COUNTRY_ONBOARDING_DONE] = true
}
