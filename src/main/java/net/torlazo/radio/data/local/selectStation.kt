/*
 * Stores a station as the selected one and records it in the encoded recents list.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.selectStation(stationId: String, repository: UserPreferencesRepository) {
    this[UserPreferencesRepository.KEY_SELECTED] = stationId
    // The current list is decoded, passed to record with the new id and repository.maxRecents, and
    // the result is encoded back.
    val recents = RecentStationsLogic.record(
        repository.decodeList(this[UserPreferencesRepository.KEY_RECENTS]),
        stationId,
        repository.maxRecents,
    )
    this[UserPreferencesRepository.KEY_RECENTS] = repository.encodeList(recents)
}
