/*
 * Sets the visualizer enabled flag by delegating to
 * UserPreferencesRepository.writeVisualizerEnabled.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerEnabled(prefs: MutablePreferences, enabled: Boolean) {
    UserPreferencesRepository.writeVisualizerEnabled(prefs, enabled)
}
