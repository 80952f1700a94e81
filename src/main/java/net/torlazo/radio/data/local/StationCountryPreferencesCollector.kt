/*
 * Forwards just the stationCountryPreferences of each UserPreferences value to the wrapped
 * collector, once per upstream value, even when it is unchanged.
 */
package net.torlazo.radio.data.local

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.country.StationCountryPreferences

class StationCountryPreferencesCollector(
    private val collector: FlowCollector<StationCountryPreferences>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        collector.emit(value.stationCountryPreferences)
    }
}
