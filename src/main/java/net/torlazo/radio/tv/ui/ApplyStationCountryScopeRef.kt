package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * The descriptor names StationCountryPreferences by full package path; renaming that type or
 * method without updating it breaks equality.
 */
internal class ApplyStationCountryScopeRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(
        1,
        receiver,
        RadioPlayerViewModel::class.java,
        "onApplyStationCountryScope",
        "onApplyStationCountryScope(Lnet/torlazo/radio/data/country/StationCountryPreferences;)V",
        0
    ),
    Function1<net.torlazo.radio.data.country.StationCountryPreferences, Unit> {
    override fun invoke(preferences: StationCountryPreferences) {
        (boundReceiver as RadioPlayerViewModel).onApplyStationCountryScope(preferences)
    }
}
