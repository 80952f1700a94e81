/*
 * Builds a playback queue from the station catalog and moves through it. buildQueue prefers
 * favorites, then recents, then the whole catalog, and the other functions work on its result.
 * quickPick cuts a bounded window around the selected station. previousId and nextId step with
 * wraparound and return null when fewer than two stations leave nothing to skip to.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.model.RadioStation

object PlaybackQueueLogic {
    const val DEFAULT_QUICK_PICK_LIMIT: Int = 24

    fun buildQueue(
        catalog: List<RadioStation>,
        favoriteIds: Set<String>,
        recentIds: List<String>,
    ): List<RadioStation> {
        val byId = catalog.associateBy { it.id }
        // Favorite ids missing from the catalog are dropped. Favorites are sorted by the merger's
        // comparator, whereas recents keep the order of recentIds.
        val favorites = favoriteIds
            .mapNotNull { byId[it] }
            .sortedWith(StationCatalogMerger.stationComparator())
        if (favorites.isNotEmpty()) return favorites

        val recent = recentIds.mapNotNull { byId[it] }
        if (recent.isNotEmpty()) return recent

        return catalog
    }

    /** Bounded window of at most [limit] stations around [selectedId]. */
    fun quickPick(
        queue: List<RadioStation>,
        selectedId: String?,
        limit: Int = DEFAULT_QUICK_PICK_LIMIT,
    ): List<RadioStation> {
        if (queue.isEmpty() || limit <= 0) return emptyList()
        if (queue.size <= limit) return queue
        val center = selectedId?.let { id -> queue.indexOfFirst { it.id == id } } ?: -1
        if (center < 0) return queue.take(limit)
        val half = limit / 2
        var start = (center - half).coerceAtLeast(0)
        var end = (start + limit).coerceAtMost(queue.size)
        // Pulling start back from a capped end keeps the window at limit items. With 30 stations,
        // limit 24 and selected index 28: start is 16, end is capped at 30, then start becomes 6.
        start = (end - limit).coerceAtLeast(0)
        return queue.subList(start, end)
    }

    fun previousId(queue: List<RadioStation>, currentId: String?): String? {
        if (queue.size < 2 || currentId == null) return null
        val currentIndex = queue.indexOfFirst { it.id == currentId }
        // A current id not found in the queue restarts at the first station instead of returning
        // null.
        if (currentIndex < 0) return queue.first().id
        val previousIndex = if (currentIndex == 0) queue.lastIndex else currentIndex - 1
        return queue[previousIndex].id
    }

    fun nextId(queue: List<RadioStation>, currentId: String?): String? {
        if (queue.size < 2 || currentId == null) return null
        val currentIndex = queue.indexOfFirst { it.id == currentId }
        if (currentIndex < 0) return queue.first().id
        val nextIndex = if (currentIndex >= queue.lastIndex) 0 else currentIndex + 1
        return queue[nextIndex].id
    }

    fun canSkip(queue: List<RadioStation>): Boolean = queue.size >= 2
}
