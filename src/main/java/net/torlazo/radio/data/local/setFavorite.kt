/*
 * Adds or removes one station ID in the stored favorites set.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setFavorite(prefs: MutablePreferences, favorite: Boolean, stationId: String) {
    // A missing set counts as empty, and the set is written back even when nothing changed.
    val current = prefs[UserPreferencesRepository.KEY_FAVORITES].orEmpty().toMutableSet()
    if (favorite) current.add(stationId) else current.remove(stationId)
    prefs[UserPreferencesRepository.KEY_FAVORITES] = current
}
