/*
 * Exposes station country preferences as their own flow. Collecting it collects the upstream
 * UserPreferences flow and passes each value through StationCountryPreferencesCollector.
 */
package net.torlazo.radio.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.country.StationCountryPreferences

class StationCountryPreferencesFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<StationCountryPreferences> {
    override suspend fun collect(collector: FlowCollector<StationCountryPreferences>) {
        upstream.collect(StationCountryPreferencesCollector(collector))
    }
}
