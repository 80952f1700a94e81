package net.torlazo.radio.tv.ui

import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * The single StationCountryPreferences parameter goes straight to
 * onCompleteStationCountryOnboarding; references over the same view model compare equal.
 */
internal data class CompleteStationCountryOnboardingRef(private val receiver: RadioPlayerViewModel) :
    Function1<net.torlazo.radio.data.country.StationCountryPreferences, Unit> {
    override fun invoke(preferences: StationCountryPreferences) {
        receiver.onCompleteStationCountryOnboarding(preferences)
    }
}
