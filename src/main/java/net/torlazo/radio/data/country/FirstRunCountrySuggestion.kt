package net.torlazo.radio.data.country

import java.util.Locale

import net.torlazo.radio.data.CountryDisplayNames

/**
 * First-run country suggestions from device locale / available catalog countries.
 */
object FirstRunCountrySuggestion {
    /**
     * Suggests the locale's country only when it normalizes to a real country code that the
     * catalog offers; otherwise returns null.
     */
    fun suggestedCode(
        localeCountry: String?,
        availableCodes: Set<String>,
    ): String? {
        val code = CountryDisplayNames.normalize(localeCountry)
        if (code == null) return null
        if (!CountryDisplayNames.isRealCountryCode(code)) return null
        return code.takeIf { it in availableCodes }
    }

    fun suggestedCode(locale: Locale, availableCodes: Set<String>): String? =
        suggestedCode(locale.country, availableCodes)

    /** First-run draft: the suggestion only, or empty when there is none. */
    fun initialDraft(localeCountry: String?, availableCodes: Set<String>): Set<String> =
        suggestedCode(localeCountry, availableCodes)?.let { setOf(it) } ?: emptySet()
}
