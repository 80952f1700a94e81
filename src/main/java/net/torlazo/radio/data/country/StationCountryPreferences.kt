/*
 * Keeps the filter mode and the selected codes together and derives the scope used at runtime. The
 * factory sanitizes raw codes and switches SELECTED with no surviving code to ALL, so
 * factory-built preferences are never SELECTED with an empty set.
 */
package net.torlazo.radio.data.country

import net.torlazo.radio.data.CountryDisplayNames

/**
 * User country scope as a single consistent state.
 */
data class StationCountryPreferences(
    val mode: CountryFilterMode = CountryFilterMode.ALL,
    val selectedCountries: Set<String> = emptySet(),
) {
    /** Country codes used for runtime station scoping; empty means all countries. */
    val effectiveCountryCodes: Set<String>
        get() = when (mode) {
            CountryFilterMode.ALL -> emptySet()
            CountryFilterMode.SELECTED -> selectedCountries
        }

    /**
     * False only when SELECTED has no codes; ALL is committable whatever the set holds.
     */
    val isCommittable: Boolean
        get() = mode == CountryFilterMode.ALL || selectedCountries.isNotEmpty()

    /**
     * ALL never constrains, even with leftover codes, because effectiveCountryCodes ignores them.
     */
    val isConstraining: Boolean
        get() = mode == CountryFilterMode.SELECTED && selectedCountries.isNotEmpty()

    companion object {
        val DEFAULT = StationCountryPreferences()

        fun sanitizeCodes(rawCodes: Set<String>): Set<String> =
            rawCodes.mapNotNull { CountryDisplayNames.normalize(it) }
                .filter { CountryDisplayNames.isRealCountryCode(it) }
                .toSet()

        fun of(mode: CountryFilterMode, rawCodes: Set<String>): StationCountryPreferences {
            val sanitized = sanitizeCodes(rawCodes)
            return when {
                // If every raw code fails normalization or the real-country check, the result is
                // ALL with an empty set.
                mode == CountryFilterMode.SELECTED && sanitized.isEmpty() ->
                    StationCountryPreferences(mode = CountryFilterMode.ALL)
                else -> StationCountryPreferences(mode = mode, selectedCountries = sanitized)
            }
        }
    }
}
