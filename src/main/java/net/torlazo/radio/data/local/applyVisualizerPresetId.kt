/*
 * Stores the visualizer preset id exactly as given, without validation or removal.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerPresetId(prefs: MutablePreferences, value: String) {
    prefs[UserPreferencesRepository.KEY_VISUALIZER_PRESET] = value
}
