/*
 * Toggles one station id in the stored favourites set within a preferences edit.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.toggleFavoriteEdit(stationId: String) {
    val current = (get(UserPreferencesRepository.KEY_FAVORITES).orEmpty()).toMutableSet()
    // add returns false when the id is already present, so that case removes it instead.
    if (!current.add(stationId)) current.remove(stationId)
    set(UserPreferencesRepository.KEY_FAVORITES, current)
}
