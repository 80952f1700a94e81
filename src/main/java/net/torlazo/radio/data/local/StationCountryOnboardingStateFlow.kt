/*
 * Derives an onboarding-state stream from a UserPreferences flow. Each collect starts a new
 * upstream collection, with the downstream collector wrapped in
 * StationCountryOnboardingStateCollector.
 */
package net.torlazo.radio.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.country.StationCountryOnboardingState

class StationCountryOnboardingStateFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<StationCountryOnboardingState> {
    override suspend fun collect(collector: FlowCollector<StationCountryOnboardingState>) {
        upstream.collect(StationCountryOnboardingStateCollector(collector))
    }
}
