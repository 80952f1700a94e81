package net.torlazo.radio.tv

import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.StationSearchIndex

/**
 * TV station listings over the shared catalog logic in [StationBrowseLogic]:
 * per-country and per-category lists ordered by the catalog's station
 * comparator, and query search. Each entry point owns exactly one scope and
 * never uses other browse selections.
 */
object TvCatalog {
    /** Stations matching country [code], in the catalog's station order. */
    fun byCountry(all: List<RadioStation>, code: String): List<RadioStation> =
        all.asSequence()
            .filter { StationBrowseLogic.matchesCountries(it, setOf(code)) }
            .sortedWith(StationCatalogMerger.stationComparator())
            .toList()

    /** Stations matching category [key], in the catalog's station order. */
    fun byCategory(all: List<RadioStation>, key: String): List<RadioStation> =
        all.asSequence()
            .filter { StationBrowseLogic.matchesCategory(it, key) }
            .sortedWith(StationCatalogMerger.stationComparator())
            .toList()

    /** Rebuilt when the catalog instance changes. */
    private var indexStations: List<RadioStation>? = null
    private var index: StationSearchIndex = StationSearchIndex.EMPTY

    private fun indexFor(all: List<RadioStation>): StationSearchIndex {
        // The cache is keyed on list identity. An equal but new list rebuilds the index, and the
        // same instance reuses it even if its contents changed.
        if (indexStations !== all) {
            index = StationSearchIndex.build(all)
            indexStations = all
        }
        return index
    }

    /** Search by query only, with no category/country selections, sorted as
     *  recommended. Blank queries return nothing; at most [limit] results. */
    fun search(all: List<RadioStation>, query: String, limit: Int = 60): List<RadioStation> {
        // A blank query returns before indexFor, so it never builds or replaces the cached index.
        if (query.isBlank()) return emptyList()
        // take is applied after sorting, so the top-ranked results are kept. A negative limit
        // makes take throw IllegalArgumentException.
        return StationBrowseLogic
            .filterAndSort(
                all,
                query,
                emptySet(),
                null,
                null,
                StationSortMode.Recommended,
                emptySet(),
                emptyList(),
                indexFor(all),
            )
            .take(limit)
    }
}
