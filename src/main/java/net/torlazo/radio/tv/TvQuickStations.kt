/*
 * Both builders follow one scheme: a seen set seeded with the current station id, and a local
 * tryAdd that drops an item once the cap is reached or its id repeats, so earlier sources win.
 * build walks favorites, then recents. buildWithPresets first walks presets in the order
 * TvNumberPresets gives, then favorites and recents, and only preset entries carry a digit.
 */
package net.torlazo.radio.tv

import net.torlazo.radio.data.model.RadioStation

/**
 * Builds station lists for the TV quick switcher, optionally led by number presets.
 */
object TvQuickStations {
    /**
     * These are the default caps; the preset variant allows more entries.
     */
    const val MAX = 8
    const val MAX_WITH_PRESETS = 12

    /**
     * Favorites first, then recents (excluding current and deduplicated). Capped at [max].
     */
    fun build(
        favorites: List<RadioStation>,
        recents: List<RadioStation>,
        currentStationId: String?,
        max: Int = MAX,
    ): List<RadioStation> {
        val seen = HashSet<String>()
        // Seeding seen with the current id keeps the playing station out of the list from every
        // source.
        currentStationId?.let { seen += it }
        val result = ArrayList<RadioStation>(max)
        fun tryAdd(station: RadioStation) {
            if (result.size >= max) return
            if (!seen.add(station.id)) return
            result += station
        }
        for (fav in favorites) tryAdd(fav)
        for (recent in recents) tryAdd(recent)
        return result
    }

    /**
     * Presets first (digit order), then favorites, then recents, excluding current and duplicates.
     */
    fun buildWithPresets(
        presets: Map<Int, String>,
        favorites: List<RadioStation>,
        recents: List<RadioStation>,
        currentStationId: String?,
        stationsById: Map<String, RadioStation>,
        max: Int = MAX_WITH_PRESETS,
    ): List<TvQuickStation> {
        val seen = HashSet<String>()
        currentStationId?.let { seen += it }
        val result = ArrayList<TvQuickStation>(max)
        fun tryAdd(item: TvQuickStation) {
            if (result.size >= max) return
            if (!seen.add(item.station.id)) return
            result += item
        }
        for (preset in TvNumberPresets.orderedPresets(presets)) {
            // A preset pointing at an id missing from stationsById is skipped without using a
            // slot.
            val station = stationsById[preset.stationId] ?: continue
            tryAdd(TvQuickStation(station, preset.digit))
        }
        for (fav in favorites) {
            tryAdd(TvQuickStation(fav, presetDigit = null))
        }
        for (recent in recents) {
            tryAdd(TvQuickStation(recent, presetDigit = null))
        }
        return result
    }
}
