/*
 * Stores whether home personalization is enabled as a boolean preference.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setPersonalizeHomeEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[UserPreferencesRepository.KEY_PERSONALIZE_HOME] = enabled
}
