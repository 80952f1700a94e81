package net.torlazo.radio.tv.visualizer

/**
 * Pure helpers for the kind-agnostic TV visualizer favorites set.
 *
 * Kept free of Android types so favorites navigation, toggling, and
 * persistence shaping are testable off-device.
 *
 * Favorites cycle **in registry order** (the order `allIds` is passed in).
 */
internal object TvVisualizerFavorites {

    /**
     * The favorites subset of [allIds], preserving [allIds] order.
     *
     * Using this, rather than iterating the storage `Set`, keeps the cycle
     * order deterministic and aligned with the registry order.
     */
    fun inRegistryOrder(allIds: List<String>, favorites: Set<String>): List<String> =
        allIds.filter { it in favorites }

    /**
     * Counts only favorites still present in allIds, so stale stored ids don't inflate the count.
     */
    fun count(allIds: List<String>, favorites: Set<String>): Int =
        inRegistryOrder(allIds, favorites).size

    fun isFavorite(favorites: Set<String>, id: String): Boolean = id in favorites

    /**
     * Returns a new set and leaves the input set unchanged.
     */
    fun toggled(favorites: Set<String>, id: String): Set<String> =
        if (id in favorites) favorites - id else favorites + id

    /**
     * Next favorite after [currentId] within [allIds] registry order,
     * wrapping around.
     *
     * Returns the first favorite when [currentId] isn't a favorite (or is
     * null), and returns null only when no favorites are marked.
     */
    fun nextFavorite(currentId: String?, allIds: List<String>, favorites: Set<String>): String? {
        val ordered = inRegistryOrder(allIds, favorites)
        if (ordered.isEmpty()) return null
        val index = ordered.indexOfFirst { it == currentId }
        // With favorites [a, b, c], the next after c wraps to a, and a null or non-favorite
        // currentId starts at a.
        return if (index < 0) ordered.first() else ordered[(index + 1) % ordered.size]
    }

    /**
     * Previous favorite before [currentId] within [allIds] registry order,
     * wrapping around. Mirror image of [nextFavorite].
     */
    fun prevFavorite(currentId: String?, allIds: List<String>, favorites: Set<String>): String? {
        val ordered = inRegistryOrder(allIds, favorites)
        if (ordered.isEmpty()) return null
        val index = ordered.indexOfFirst { it == currentId }
        // Adding size before the modulo keeps index 0 from going to -1, so the previous before a
        // is c.
        return if (index < 0) ordered.last() else ordered[(index - 1 + ordered.size) % ordered.size]
    }
}
