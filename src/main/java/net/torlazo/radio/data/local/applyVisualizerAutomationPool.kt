/*
 * Writes the visualizer automation pool id set through UserPreferencesRepository.writeIdSet under
 * KEY_VIZ_AUTOMATION_POOL.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyVisualizerAutomationPool(prefs: MutablePreferences, ids: Set<String>) {
    UserPreferencesRepository.writeIdSet(prefs, UserPreferencesRepository.KEY_VIZ_AUTOMATION_POOL, ids)
}
