/*
 * Deletes the stored recent-stations entry from the preferences being edited.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearRecentStations() {
    remove(UserPreferencesRepository.KEY_RECENTS)
}
