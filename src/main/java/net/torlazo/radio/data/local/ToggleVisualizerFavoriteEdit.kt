package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

/** Adds the visualizer id to the favourites, or removes it when it is already there. */
internal fun MutablePreferences.toggleVisualizerFavoriteEdit(v: String) {
    val cur = UserPreferencesRepository.readIdSet(this, UserPreferencesRepository.KEY_VIZ_FAVORITES)
        .toMutableSet()
    // Same toggle rule: add fails only for an id already present, so that id is removed.
    if (!cur.add(v)) cur.remove(v)
    // The whole updated set is written back under the same key.
    UserPreferencesRepository.writeIdSet(this, UserPreferencesRepository.KEY_VIZ_FAVORITES, cur)
}
