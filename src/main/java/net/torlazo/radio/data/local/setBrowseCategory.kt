/*
 * Stores the browse category in mutable preferences after trimming it.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBrowseCategory(prefs: MutablePreferences, key: String?) {
    val cleaned = key?.trim()?.takeIf { it.isNotEmpty() }
    // Null, empty or whitespace-only input, such as "  ", removes the key instead of storing it.
    if (cleaned == null) {
        prefs.remove(UserPreferencesRepository.KEY_BROWSE_CATEGORY)
    } else {
        prefs[UserPreferencesRepository.KEY_BROWSE_CATEGORY] = cleaned
    }
}
