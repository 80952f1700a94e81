/*
 * Stores the visualizer auto-change interval in seconds, accepting only allowed values.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerAutoChangeSeconds(prefs: MutablePreferences, seconds: Int) {
    // Values outside VIZ_AUTOCHANGE_VALUES clear the key instead of being stored.
    if (seconds in UserPreferencesRepository.VIZ_AUTOCHANGE_VALUES) {
        prefs[UserPreferencesRepository.KEY_VIZ_AUTOCHANGE] = seconds
    } else {
        prefs.remove(UserPreferencesRepository.KEY_VIZ_AUTOCHANGE)
    }
}
