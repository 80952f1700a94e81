/*
 * Saves the visualizer info mode name via UserPreferencesRepository.putOrRemoveString under
 * KEY_VIZ_INFO.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerInfoMode(prefs: MutablePreferences, name: String) {
    UserPreferencesRepository.putOrRemoveString(prefs, UserPreferencesRepository.KEY_VIZ_INFO, name)
}
