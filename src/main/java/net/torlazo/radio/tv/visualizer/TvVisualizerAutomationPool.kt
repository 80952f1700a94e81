package net.torlazo.radio.tv.visualizer

/**
 * Per-preset automation ENABLED/DISABLED domain logic — which presets the
 * automatic modes ([net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode])
 * may advance through.
 *
 * Every function takes [allIds] — the pool of presets eligible for
 * automation.
 *
 * Safety contract: an empty or corrupted stored set can NEVER strand the
 * automatic modes with zero eligible presets — [resolve] falls back to the
 * full pool instead of "all disabled", and [canDisable] reports whether a
 * toggle would empty the pool.
 */
internal object TvVisualizerAutomationPool {

    /**
     * The effective eligible pool in [allIds] order: every stored id still
     * present in [allIds] (unknown ids are ignored). Falls back to the
     * FULL [allIds] list when the intersection is empty, so a corrupted or
     * fully-disabled store never strands the effective preset.
     */
    fun resolve(allIds: List<String>, storedEnabled: Set<String>?): List<String> {
        // An empty allIds is the only input for which the pool is empty.
        if (allIds.isEmpty()) return emptyList()
        // Stored ids no longer in allIds are dropped before the emptiness check. A store holding
        // only stale ids therefore falls back to the full pool.
        val stored = storedEnabled.orEmpty().filterTo(HashSet()) { it in allIds }
        if (stored.isEmpty()) return allIds // safety net: never empty the pool
        // The result follows allIds order, not the set's iteration order.
        return allIds.filter { it in stored }
    }

    /** [resolve] as a set for O(1) membership checks. */
    fun enabledSet(allIds: List<String>, storedEnabled: Set<String>?): Set<String> =
        resolve(allIds, storedEnabled).toHashSet()

    /** Size of the effective pool. */
    fun enabledCount(allIds: List<String>, storedEnabled: Set<String>?): Int =
        resolve(allIds, storedEnabled).size

    /**
     * Whether [id] can currently be disabled FROM THE EFFECTIVE POOL without
     * emptying it (a preset already out of the effective pool is a no-op).
     * A corrupted empty store therefore reads as a non-empty pool, so the
     * user can always disable a preset and self-repair the stored set.
     */
    fun canDisable(allIds: List<String>, storedEnabled: Set<String>?, id: String): Boolean {
        // With an empty or stale store the effective pool is every id, so any id can be disabled
        // when allIds has two or more entries.
        val effective = enabledSet(allIds, storedEnabled)
        return id in effective && effective.size > 1
    }

    /**
     * The next stored enabled set after toggling [id] to [enable].
     * Re-enabling a known id de-duplicates by construction; disabling the
     * LAST presence in the effective pool is refused (returns the unchanged
     * pool). Unknown ids are ignored and the unchanged pool returned.
     */
    fun toggled(
        allIds: List<String>,
        storedEnabled: Set<String>?,
        id: String,
        enable: Boolean,
    ): Set<String> {
        // An unknown id still returns the effective set, not the stored one. Stale ids are
        // dropped, and an empty store becomes the full pool.
        if (id !in allIds) return enabledSet(allIds, storedEnabled)
        // Starting from the effective set writes the fallback out explicitly. Disabling one id
        // from an empty store stores all other ids.
        val next = enabledSet(allIds, storedEnabled).toMutableSet()
        if (enable) {
            next += id
        } else if (next.size > 1) {
            next -= id
        }
        return next
    }

    /** Re-enable every preset in [allIds]. */
    fun enableAll(allIds: List<String>): Set<String> = allIds.toHashSet()

    /**
     * Stored enabled set containing ONLY [keepId] — the Disable-All action.
     * When [keepId] is not in [allIds] the first id is kept, so the pool can
     * never become empty from this action. An empty [allIds] yields an empty
     * set.
     */
    fun disableAllExcept(allIds: List<String>, keepId: String): Set<String> {
        if (allIds.isEmpty()) return emptySet()
        // An unknown keepId keeps the first id, so the resulting store is never empty.
        val keep = if (keepId in allIds) keepId else allIds.first()
        return hashSetOf(keep)
    }
}
