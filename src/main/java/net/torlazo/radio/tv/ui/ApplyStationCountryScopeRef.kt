package net.torlazo.radio.tv.ui

import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound reference to onApplyStationCountryScope; references over the same view model compare
 * equal.
 */
internal data class ApplyStationCountryScopeRef(private val receiver: RadioPlayerViewModel) :
    Function1<net.torlazo.radio.data.country.StationCountryPreferences, Unit> {
    override fun invoke(preferences: StationCountryPreferences) {
        receiver.onApplyStationCountryScope(preferences)
    }
}
