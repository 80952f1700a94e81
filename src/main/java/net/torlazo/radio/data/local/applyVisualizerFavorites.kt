/*
 * Writes the visualizer favorite id set through UserPreferencesRepository.writeIdSet under
 * KEY_VIZ_FAVORITES.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerFavorites(prefs: MutablePreferences, ids: Set<String>) {
    UserPreferencesRepository.writeIdSet(prefs, UserPreferencesRepository.KEY_VIZ_FAVORITES, ids)
}
