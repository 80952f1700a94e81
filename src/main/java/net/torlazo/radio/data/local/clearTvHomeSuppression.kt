/*
 * Deletes the whole TV home suppression set in one removal.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearTvHomeSuppression() {
    remove(UserPreferencesRepository.KEY_TV_HOME_SUPPRESSED)
}
