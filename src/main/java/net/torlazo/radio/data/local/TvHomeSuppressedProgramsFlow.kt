/*
 * Turns a DataStore Preferences flow into a flow of suppressed TV home ids. Each collection runs
 * the upstream once through TvHomeSuppressedProgramsCollector.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvHomeSuppressedProgramsFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(TvHomeSuppressedProgramsCollector(collector))
    }
}
