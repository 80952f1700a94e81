/*
 * Persists the browse sort mode by its enum name.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import net.torlazo.radio.data.StationSortMode

internal fun setBrowseSortMode(prefs: MutablePreferences, mode: StationSortMode) {
    // Recommended is stored by removing the key rather than writing its name.
    if (mode == StationSortMode.Recommended) {
        prefs.remove(UserPreferencesRepository.KEY_BROWSE_SORT)
    } else {
        prefs[UserPreferencesRepository.KEY_BROWSE_SORT] = mode.name
    }
}
