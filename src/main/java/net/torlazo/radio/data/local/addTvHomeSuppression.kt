/*
 * Adds one id to the stored TV home suppression set.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.addTvHomeSuppression(v: String) {
    val cur = UserPreferencesRepository.readIdSet(this, UserPreferencesRepository.KEY_TV_HOME_SUPPRESSED).toMutableSet()
    val added = cur.add(v)
    // The set is written back only when the id was new, so a duplicate id leaves the preferences
    // untouched.
    if (added) {
        UserPreferencesRepository.writeIdSet(this, UserPreferencesRepository.KEY_TV_HOME_SUPPRESSED, cur)
    }
}
