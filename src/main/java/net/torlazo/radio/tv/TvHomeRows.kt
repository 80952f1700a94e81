/*
 * Builds the ordered list of TV home rows from home sections, country and category options and the
 * full station list. Each section becomes a station row only when at least one of its ids resolves
 * to a station. Rows always come in this order: section rows in input order, then country tiles,
 * category tiles, and finally all stations. Private mappers translate each section type into a row
 * kind and into the screen that its row opens.
 */
package net.torlazo.radio.tv

import net.torlazo.radio.data.CategoryOption
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionType

object TvHomeRows {
    const val MAX_ROW_ITEMS = 20
    const val MAX_BROWSE_TILES = 24

    fun fromSections(
        sections: List<HomeSection>,
        resolve: (String) -> RadioStation?,
        countries: List<CountryOption>,
        categories: List<CategoryOption>,
        allStations: List<RadioStation>,
        titleOf: (HomeSection) -> String? = { null },
        maxPerRow: Int = MAX_ROW_ITEMS,
        maxTiles: Int = MAX_BROWSE_TILES
    ): List<TvHomeRow> {
        val rows = mutableListOf<TvHomeRow>()

        // Ids that resolve to null are dropped, and a duplicate station keeps only its first
        // occurrence. Because take runs after distinctBy on a lazy sequence, a row holds up to
        // maxPerRow unique stations: ids [a, b, a, c] with maxPerRow 2 give [a, b].
        sections.forEach { section ->
            val resolved = section.stationIds.asSequence()
                .mapNotNull(resolve)
                .distinctBy { it.id }
                .take(maxPerRow)
                .toList()
            if (resolved.isNotEmpty()) {
                rows += TvHomeRow(
                    id = "row_${section.id}",
                    kind = section.type.toKind(),
                    stations = resolved,
                    opensDestination = section.toDestination(),
                    titleOverride = titleOf(section)
                )
            }
        }

        // Tiles are ordered by station count descending, with ties broken by lowercased label, so
        // counts 9 gamma, 5 beta, 5 Alpha give gamma, Alpha, beta. Entries with a count of zero
        // are removed before the maxTiles cut.
        val countryTiles = countries
            .filter { it.stationCount > 0 }
            .sortedWith(compareByDescending<CountryOption> { it.stationCount }.thenBy { it.label.lowercase() })
            .take(maxTiles)
            .map { TvBrowseTile("country_${it.code}", it.label, it.stationCount, TvDestination.CountryStations(it.code, it.label)) }
        if (countryTiles.isNotEmpty()) {
            rows += TvHomeRow(
                "row_countries",
                TvHomeRow.Kind.Countries,
                tiles = countryTiles,
                opensDestination = TvDestination.Root.Stations
            )
        }

        val categoryTiles = categories
            .filter { it.stationCount > 0 }
            .sortedWith(compareByDescending<CategoryOption> { it.stationCount }.thenBy { it.label.lowercase() })
            .take(maxTiles)
            .map { TvBrowseTile("category_${it.key}", it.label, it.stationCount, TvDestination.CategoryStations(it.key, it.label)) }
        if (categoryTiles.isNotEmpty()) {
            rows += TvHomeRow(
                "row_categories",
                TvHomeRow.Kind.Categories,
                tiles = categoryTiles,
                opensDestination = TvDestination.Root.Stations
            )
        }

        // Unlike section rows, this row takes stations as given, with no resolving or
        // de-duplication.
        if (allStations.isNotEmpty()) {
            rows += TvHomeRow(
                id = "row_all",
                kind = TvHomeRow.Kind.AllStations,
                stations = allStations.take(maxPerRow),
                opensDestination = TvDestination.Root.Stations
            )
        }

        return rows
    }

    private fun HomeSectionType.toKind(): TvHomeRow.Kind = when (this) {
        HomeSectionType.NOW_PLAYING -> TvHomeRow.Kind.NowPlaying
        HomeSectionType.CONTINUE_LISTENING -> TvHomeRow.Kind.ContinueListening
        HomeSectionType.FAVORITES -> TvHomeRow.Kind.Favorites
        HomeSectionType.RECENT -> TvHomeRow.Kind.Recents
        HomeSectionType.QUICK_STATIONS -> TvHomeRow.Kind.QuickStations
        HomeSectionType.PERSONALIZED -> TvHomeRow.Kind.ForYou
        HomeSectionType.CONTEXT -> TvHomeRow.Kind.Context
        HomeSectionType.GENRE -> TvHomeRow.Kind.Genre
        HomeSectionType.COUNTRY -> TvHomeRow.Kind.Country
        HomeSectionType.DISCOVERY -> TvHomeRow.Kind.Discovery
    }

    private fun HomeSection.toDestination(): TvDestination? = when (type) {
        HomeSectionType.NOW_PLAYING, HomeSectionType.CONTINUE_LISTENING -> TvDestination.Player
        HomeSectionType.FAVORITES -> TvDestination.Root.Favorites
        HomeSectionType.RECENT -> TvDestination.Root.Recents
        // GENRE and COUNTRY rows open nothing when the section has no argument; otherwise the
        // argument serves as both key and label.
        HomeSectionType.GENRE -> argument?.let { TvDestination.CategoryStations(key = it, label = it) }
        HomeSectionType.COUNTRY -> argument?.let { TvDestination.CountryStations(code = it, label = it) }
        else -> TvDestination.Root.Stations
    }
}
