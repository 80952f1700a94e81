/*
 * Builds capped, de-duplicated display lists for recent and favourite stations, lists ids missing
 * from the station map, and picks which collection a selector opens on. Both list builders trim
 * each id, skip blanks and repeats, and stop at maxItems; recents also drop ids the map cannot
 * resolve.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.data.model.RadioStation

internal object PlayerCollectionsLogic {

    internal enum class CollectionKind { Recents, Favorites }

    fun resolveDisplayRecents(
        recentIds: List<String>,
        stationsById: Map<String, RadioStation>,
        maxItems: Int = 8,
    ): List<RadioStation> = resolveUniqueInOrder(recentIds, stationsById, maxItems)

    fun resolveDisplayFavorites(
        favoriteStationsCatalogOrder: List<RadioStation>,
        maxItems: Int = 12,
    ): List<RadioStation> {
        if (maxItems <= 0 || favoriteStationsCatalogOrder.isEmpty()) return emptyList()
        val seen = LinkedHashSet<String>()
        val out = ArrayList<RadioStation>(minOf(maxItems, favoriteStationsCatalogOrder.size))
        favoriteStationsCatalogOrder.forEach { station ->
            val id = station.id.trim()
            // Trimmed ids are compared, so "a" and " a" count once and the first keeps its place;
            // the station itself is added untrimmed.
            if (id.isEmpty() || !seen.add(id)) return@forEach
            out.add(station)
            if (out.size >= maxItems) return out
        }
        return out
    }

    /**
     * Returns trimmed ids with no map entry, in input order, with repeats kept.
     */
    fun retainedUnavailableIds(
        ids: List<String>,
        stationsById: Map<String, RadioStation>,
    ): List<String> =
        ids.map { it.trim() }
            .filter { it.isNotEmpty() && !stationsById.containsKey(it) }

    /**
     * Recents wins whenever it has items; with both counts zero it still falls back to Recents.
     */
    fun defaultSelectorKind(recentCount: Int, favoriteCount: Int): CollectionKind = when {
        recentCount > 0 -> CollectionKind.Recents
        favoriteCount > 0 -> CollectionKind.Favorites
        else -> CollectionKind.Recents
    }

    private fun resolveUniqueInOrder(
        ids: List<String>,
        stationsById: Map<String, RadioStation>,
        maxItems: Int,
    ): List<RadioStation> {
        if (maxItems <= 0 || ids.isEmpty()) return emptyList()
        val seen = LinkedHashSet<String>()
        val out = ArrayList<RadioStation>(minOf(maxItems, ids.size))
        ids.forEach { rawId ->
            val id = rawId.trim()
            if (id.isEmpty() || !seen.add(id)) return@forEach
            // An unresolved id is already marked seen, yet it never takes a slot toward maxItems.
            val station = stationsById[id] ?: return@forEach
            out.add(station)
            if (out.size >= maxItems) return out
        }
        return out
    }
}
