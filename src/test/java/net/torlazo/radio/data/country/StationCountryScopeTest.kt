/*
 * Checks country scoping: preferences built from raw codes, filtering a catalog to the selected
 * countries, station counts for a set of codes, the first-run suggestion from a locale or code,
 * and the onboarding state. The fixture mixes a lower-case code, a missing code and XX, which the
 * assertions show is never kept as a real country.
 */
package net.torlazo.radio.data.country

import java.util.Locale
import net.torlazo.radio.data.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StationCountryScopeTest {
    /**
     * Only id and country code vary between stations.
     */
    private fun station(id: String, cc: String?) =
        RadioStation(id, id, "http://s.invalid/$id", null, null, null, cc, null, emptyList(), null, null, false)

    private val catalog = listOf(station("a", "at"), station("b", "SI"), station("c", null), station("d", "XX"))

    @Test
    fun scopesBySelectedCountries() {
        // Codes are trimmed and uppercased, and only SI survives; XX and ZZ are dropped.
        val selected = StationCountryPreferences.of(CountryFilterMode.SELECTED, setOf(" si", "XX", "ZZ"))
        assertEquals(setOf("SI"), selected.selectedCountries)
        assertEquals(listOf("b"), StationCountryScope.scope(catalog, selected).map { it.id })
        assertFalse(StationCountryScope.includes(catalog[0], selected))
        // ALL, and SELECTED built around of() with no real code, leave the catalog whole.
        val all = StationCountryPreferences(CountryFilterMode.ALL, setOf("SI"))
        assertEquals(catalog, StationCountryScope.scope(catalog, all))
        assertEquals(catalog, StationCountryScope.scope(catalog, StationCountryPreferences(CountryFilterMode.SELECTED, setOf("ZZ"))))
        // When no code survives, of() falls back to DEFAULT.
        assertEquals(StationCountryPreferences.DEFAULT, StationCountryPreferences.of(CountryFilterMode.SELECTED, setOf("XX")))
        // SELECTED with no countries can't be committed.
        assertFalse(StationCountryPreferences(CountryFilterMode.SELECTED).isCommittable)

        // Only real codes are offered, uppercased; c with no code and d with XX are left out.
        assertEquals(listOf("AT", "SI"), StationCountryScope.availableCountries(catalog).map { it.code })
        // at and si match a and b ignoring case, giving 2; an empty set gives 0.
        assertEquals(2, StationCountryScope.stationCountFor(catalog, setOf("AT", "si")))
        assertEquals(0, StationCountryScope.stationCountFor(catalog, emptySet()))
    }

    @Test
    fun firstRunSuggestionAndOnboardingState() {
        val available = setOf("AT", "SI")
        // The locale's country is suggested when it is among the available codes.
        assertEquals("SI", FirstRunCountrySuggestion.suggestedCode(Locale("sl", "SI"), available))
        assertNull(FirstRunCountrySuggestion.suggestedCode("DE", available))
        assertNull(FirstRunCountrySuggestion.suggestedCode("", available))
        // ZZ is refused even when listed as available, so the draft starts empty.
        assertEquals(emptySet<String>(), FirstRunCountrySuggestion.initialDraft("ZZ", available + "ZZ"))
        assertEquals(setOf("AT"), FirstRunCountrySuggestion.initialDraft(" at ", available))

        // Known false with constraining true is COMPLETED, with constraining false PENDING; an
        // unknown flag (null) gives UNKNOWN.
        assertEquals(StationCountryOnboardingState.COMPLETED, StationCountryOnboardingState.of(false, constraining = true))
        assertEquals(StationCountryOnboardingState.PENDING, StationCountryOnboardingState.of(false, constraining = false))
        assertEquals(StationCountryOnboardingState.UNKNOWN, StationCountryOnboardingState.of(null, constraining = false))
        assertTrue(CountryFilterMode.fromStorage(" selected ") == CountryFilterMode.SELECTED)
    }
}
