/*
 * Filters radio stations against a set of facet selections and builds facet counts for a browse
 * screen. `matches` combines the axes with AND: a station must satisfy every active axis, and
 * within one axis any selected value is enough. `snapshot` first narrows the stations to the
 * query-matched pool. For each facet it then re-runs `matches` with only that facet's selection
 * cleared, so each count shows what picking that option would yield given the other filters.
 * Country, language and category options go through `buildFacet` and are sorted by label, while
 * codec and bitrate options follow enum order.
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation

object StationFacetEngine {

    /**
     * Stations with an empty selection on an axis skip that axis, except language, whose empty-set
     * handling is left to `StationBrowseLogic.matchesAnyLanguage`.
     */
    fun matches(station: RadioStation, state: StationFilterState): Boolean {
        if (state.countryCodes.isNotEmpty() && !StationBrowseLogic.matchesCountries(station, state.countryCodes)) {
            return false
        }
        if (!StationBrowseLogic.matchesAnyLanguage(station, state.languageKeys)) return false
        if (state.categoryKeys.isNotEmpty()) {
            val stationCategories = StationBrowseLogic.categoryKeysFor(station)
            if (stationCategories.none { it in state.categoryKeys }) return false
        }
        if (state.codecClasses.isNotEmpty()) {
            // If the codec filter is active and a codec maps to no `CodecClass` (null), the
            // station is rejected even when every class is selected.
            val cc = CodecClass.of(station.codec)
            if (cc == null || cc !in state.codecClasses) return false
        }
        if (state.bitrateBuckets.isNotEmpty()) {
            val bb = BitrateBucket.of(station.bitrateKbps)
            if (bb == null || bb !in state.bitrateBuckets) return false
        }
        return true
    }

    fun filter(stations: List<RadioStation>, state: StationFilterState): List<RadioStation> {
        // With no filters, the same list instance is returned rather than a filtered copy.
        if (state.isEmpty) return stations
        return stations.filter { matches(it, state) }
    }

    /**
     * Builds a facet snapshot for the supplied station pool and current filter state.
     *
     * @param stations The stations over which facet counts are computed; country labels
     *   are taken from this full list.
     * @param state    The active filter selections. Each facet's counts are computed
     *   after applying all OTHER active filters, so counts reflect what would still be
     *   available if that specific facet were deselected.
     * @param queryMatchedIds When non-null, restricts facet computation to this id set.
     *   Pass `null` to count over all supplied stations.
     */
    fun snapshot(
        stations: List<RadioStation>,
        state: StationFilterState,
        queryMatchedIds: Set<String>?,
    ): FacetSnapshot {
        // An empty id set gives an empty pool, so all counts are zero, but selected keys still
        // appear as options.
        val pool = queryMatchedIds?.let { ids -> stations.filter { it.id in ids } } ?: stations

        // Country facet
        val countryStations = pool.filter { matches(it, state.copy(countryCodes = emptySet())) }
        // Station country codes that `normalize` returns null for are counted together under the
        // "ZZ" key.
        val countryCounts = countryStations.groupingBy { s ->
            CountryDisplayNames.normalize(s.countryCode) ?: "ZZ"
        }.eachCount()
        // Labels come from the full station list, so a selected country missing from the pool
        // still gets its name. Each label is the first station's trimmed country text, falling
        // back to the code when that text is blank or null.
        val countryLabels = stations
            .groupBy { s -> CountryDisplayNames.normalize(s.countryCode) ?: "ZZ" }
            .mapValues { (code, list) -> list.first().country?.trim()?.ifEmpty { code } ?: code }
        // Adding the selected codes keeps chosen options visible with a zero count. Ties on
        // lowercase label are broken by key so the order stays stable.
        val countries = buildFacet(
            keys = countryCounts.keys + state.countryCodes,
            counts = countryCounts, selected = state.countryCodes,
            label = { code -> countryLabels[code] ?: code },
        ).sortedWith(compareBy({ it.label.lowercase() }, { it.key }))

        // Language facet
        val langStations = pool.filter { matches(it, state.copy(languageKeys = emptySet())) }
        val langCounts = mutableMapOf<String, Int>()
        langStations.forEach { s ->
            val raw = s.language ?: return@forEach
            // `distinct` counts each station at most once per key. For example, two parts that
            // canonicalize to the same key add 1, not 2.
            StationBrowseLogic.splitLanguageParts(raw).map(StationBrowseLogic::canonicalLanguageKey)
                .distinct().forEach { key ->
                    langCounts[key] = (langCounts[key] ?: 0) + 1
                }
        }
        val languages = buildFacet(
            keys = langCounts.keys + state.languageKeys,
            counts = langCounts, selected = state.languageKeys,
            label = StationBrowseLogic::languageDisplayLabel,
        ).sortedWith(compareBy({ it.label.lowercase() }, { it.key }))

        // Category facet
        val catStations = pool.filter { matches(it, state.copy(categoryKeys = emptySet())) }
        val catCounts = mutableMapOf<String, Int>()
        // Unlike languages, keys here are not deduplicated, so the counts depend on
        // `categoryKeysFor` not repeating a key.
        catStations.forEach { s ->
            StationBrowseLogic.categoryKeysFor(s).forEach { key ->
                catCounts[key] = (catCounts[key] ?: 0) + 1
            }
        }
        val categories = buildFacet(
            keys = catCounts.keys + state.categoryKeys,
            counts = catCounts, selected = state.categoryKeys,
            label = StationBrowseLogic::displayCategoryLabel,
        ).sortedWith(compareBy({ it.label.lowercase() }, { it.key }))

        // Codec class facet
        val codStations = pool.filter { matches(it, state.copy(codecClasses = emptySet())) }
        val codCounts = mutableMapOf<CodecClass, Int>()
        codStations.forEach { s ->
            CodecClass.of(s.codec)?.let { cc -> codCounts[cc] = (codCounts[cc] ?: 0) + 1 }
        }
        // Only classes that occur in the pool or are selected are listed, in enum declaration
        // order.
        val codecs = CodecClass.entries
            .filter { it in codCounts || it in state.codecClasses }
            .map { cc -> FacetOption(cc.name, cc.label, codCounts[cc] ?: 0, cc in state.codecClasses) }

        // Bitrate bucket facet
        val bitrateStations = pool.filter { matches(it, state.copy(bitrateBuckets = emptySet())) }
        val bitCounts = mutableMapOf<BitrateBucket, Int>()
        bitrateStations.forEach { s ->
            BitrateBucket.of(s.bitrateKbps)?.let { bb -> bitCounts[bb] = (bitCounts[bb] ?: 0) + 1 }
        }
        // Stations whose bitrate fits no bucket are left out of every count here.
        val bitrates = BitrateBucket.entries
            .filter { it in bitCounts || it in state.bitrateBuckets }
            .map { bb -> FacetOption(bb.name, bb.label, bitCounts[bb] ?: 0, bb in state.bitrateBuckets) }

        return FacetSnapshot(countries, languages, categories, codecs, bitrates)
    }

    /**
     * Each key becomes one option; a key absent from `counts` gets 0.
     */
    private fun buildFacet(
        keys: Set<String>,
        counts: Map<String, Int>,
        selected: Set<String>,
        label: (String) -> String,
    ): List<FacetOption> = keys.map { key ->
        FacetOption(key = key, label = label(key), count = counts[key] ?: 0, selected = key in selected)
    }
}
