/*
 * Maps each DataStore Preferences snapshot to the id set under KEY_TV_HOME_SUPPRESSED, read
 * through UserPreferencesRepository.readIdSet, and forwards that set downstream.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvHomeSuppressedProgramsCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(UserPreferencesRepository.readIdSet(value, UserPreferencesRepository.KEY_TV_HOME_SUPPRESSED))
    }
}
