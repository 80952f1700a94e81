package net.torlazo.radio.ui.screens

import java.util.Locale

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.StationSimilarityEngine
import net.torlazo.radio.data.search.StationSimilarityResult

/**
 * Presentation adapter for the station-details "Similar stations" rail.
 *
 * Relevance is delegated entirely to [StationSimilarityEngine]; this only turns the engine's
 * shared-attribute keys into user-facing labels using the browse display helpers (categories,
 * languages) and the country-name helper.
 *
 * Localization rules:
 *  - Category keys -> [StationBrowseLogic.displayCategoryLabel].
 *  - Language keys -> [StationBrowseLogic.languageDisplayLabel].
 *  - "Same country" uses the locale-aware localized country name, never the raw 2-letter code.
 */
object SimilarStationsUi {

    fun build(
        source: RadioStation?,
        catalog: List<RadioStation>,
        locale: Locale = Locale.getDefault(),
    ): List<SimilarStationCard> {
        // A missing source or an empty catalog gives no cards, and the engine is not called.
        if (source == null || catalog.isEmpty()) return emptyList()
        return StationSimilarityEngine.similar(source, catalog).map { result ->
            SimilarStationCard(result.station, contextLabel(result, locale))
        }
    }

    /**
     * Builds at most "<genre> · <language>" and falls back to the country only when no genre or
     * language is shared. minOrNull picks the smallest key, so the label does not depend on set
     * order.
     */
    private fun contextLabel(result: StationSimilarityResult, locale: Locale): String? {
        val parts = ArrayList<String>(2)
        result.sharedGenreKeys.minOrNull()?.let { category ->
            parts += StationBrowseLogic.displayCategoryLabel(category)
        }
        result.sharedLanguageKeys.minOrNull()?.let { language ->
            parts += StationBrowseLogic.languageDisplayLabel(language)
        }
        if (parts.isEmpty()) {
            // Uses the matched station's country. A code that does not normalize adds nothing.
            CountryDisplayNames.normalize(result.station.countryCode)?.let { code ->
                parts += CountryDisplayNames.displayName(code, locale)
            }
        }
        // Returns null instead of an empty string, so the card shows no label.
        return parts.joinToString(" · ").ifBlank { null }
    }
}
