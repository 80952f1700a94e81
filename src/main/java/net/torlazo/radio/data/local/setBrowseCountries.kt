/*
 * Replaces the stored browse country set with the normalized form of each code.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import net.torlazo.radio.data.CountryDisplayNames

internal fun setBrowseCountries(prefs: MutablePreferences, codes: Set<String>) {
    // Codes that normalize to null are dropped, and an empty result is still written.
    prefs[UserPreferencesRepository.KEY_BROWSE_COUNTRIES] = codes
        .mapNotNull { CountryDisplayNames.normalize(it) }
        .toSet()
}
