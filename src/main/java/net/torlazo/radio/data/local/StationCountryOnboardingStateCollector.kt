/*
 * Turns each UserPreferences value it receives into a StationCountryOnboardingState and passes it
 * on, emitting exactly once per input, with no filtering or deduplication.
 */
package net.torlazo.radio.data.local

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.country.StationCountryOnboardingState

class StationCountryOnboardingStateCollector(
    private val collector: FlowCollector<StationCountryOnboardingState>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        // The state is built only from the completed flag and whether the country preferences are
        // constraining.
        collector.emit(
            StationCountryOnboardingState.of(
                value.stationCountryOnboardingCompleted,
                value.stationCountryPreferences.isConstraining,
            )
        )
    }
}
