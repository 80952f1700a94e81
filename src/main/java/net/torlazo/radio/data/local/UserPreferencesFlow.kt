/*
 * Turns a DataStore Preferences stream into UserPreferences snapshots. Each collect call collects
 * the source again and wraps the caller's collector in UserPreferencesMapCollector, which builds
 * one snapshot per emission.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each DataStore emission to a [UserPreferences] snapshot. */
class UserPreferencesFlow(
    private val source: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<UserPreferences> {
    override suspend fun collect(collector: FlowCollector<UserPreferences>) {
        source.collect(UserPreferencesMapCollector(collector, repository))
    }
}
