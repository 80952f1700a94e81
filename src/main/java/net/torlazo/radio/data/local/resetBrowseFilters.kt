/*
 * Removes the stored browse filters and the stored browse sort.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.resetBrowseFilters() {
    remove(UserPreferencesRepository.KEY_BROWSE_COUNTRIES)
    // Category and language each have a single-value key and a plural key, and both forms are
    // removed, so neither survives a reset.
    remove(UserPreferencesRepository.KEY_BROWSE_CATEGORY)
    remove(UserPreferencesRepository.KEY_BROWSE_LANGUAGE)
    remove(UserPreferencesRepository.KEY_BROWSE_CATEGORIES)
    remove(UserPreferencesRepository.KEY_BROWSE_LANGUAGES)
    remove(UserPreferencesRepository.KEY_BROWSE_CODECS)
    remove(UserPreferencesRepository.KEY_BROWSE_BITRATES)
    remove(UserPreferencesRepository.KEY_BROWSE_SORT)
}
