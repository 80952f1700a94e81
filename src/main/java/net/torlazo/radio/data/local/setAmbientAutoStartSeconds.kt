/*
 * Passes the ambient auto-start seconds to the repository's writer for the given mutable
 * preferences.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAmbientAutoStartSeconds(prefs: MutablePreferences, seconds: Int) {
    UserPreferencesRepository.writeAmbientAutoStartSeconds(prefs, seconds)
}
