/*
 * Builds one search document per station and keeps the documents in station order for scoring and
 * in a map by station id for lookup.
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.data.model.RadioStation

/**
 * Precomputed search index over a station list, keyed by station id.
 */
class StationSearchIndex private constructor(
    val documents: List<StationSearchDocument>,
    private val byId: Map<String, StationSearchDocument>,
) {
    fun documentFor(station: RadioStation): StationSearchDocument? {
        // Returns null unless the indexed document was built from this same station instance.
        return byId[station.id]?.takeIf { it.station === station }
    }

    companion object {
        val EMPTY = StationSearchIndex(emptyList(), emptyMap())

        fun build(stations: List<RadioStation>): StationSearchIndex {
            if (stations.isEmpty()) return EMPTY
            val docs = stations.map { StationSearchDocument.of(it) }
            // If two stations share an id, the map keeps the later one.
            val byId = docs.associateBy { it.station.id }
            return StationSearchIndex(docs, byId)
        }
    }
}
