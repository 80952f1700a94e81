package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Arity 1 and the descriptor must match the single StationCountryPreferences parameter, since
 * equality compares the name and signature strings.
 */
internal class CompleteStationCountryOnboardingRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        RadioPlayerViewModel::class.java,
        "onCompleteStationCountryOnboarding",
        "onCompleteStationCountryOnboarding(Lnet/torlazo/radio/data/country/StationCountryPreferences;)V",
        0
    ),
    Function1<net.torlazo.radio.data.country.StationCountryPreferences, Unit> {
    override fun invoke(preferences: StationCountryPreferences) {
        (boundReceiver as RadioPlayerViewModel).onCompleteStationCountryOnboarding(preferences)
    }
}
