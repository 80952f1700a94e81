/*
 * Saves the visualizer intensity name via UserPreferencesRepository.putOrRemoveString under
 * KEY_VIZ_INTENSITY.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerIntensity(prefs: MutablePreferences, name: String) {
    UserPreferencesRepository.putOrRemoveString(prefs, UserPreferencesRepository.KEY_VIZ_INTENSITY, name)
}
