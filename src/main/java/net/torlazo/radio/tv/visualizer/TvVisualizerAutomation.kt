package net.torlazo.radio.tv.visualizer

/**
 * Pure automation advance logic for the TV auto-changer — the single place
 * preset selection rules live. Every function is referentially transparent
 * over its `ids` pool.
 */
internal object TvVisualizerAutomation {

    /**
     * The id after [currentId] in [ids], wrapping at the end. An unknown
     * [currentId] (no longer in the pool) degrades to the FIRST id instead
     * of crashing. null only for an empty pool.
     */
    fun nextInOrder(currentId: String?, ids: List<String>): String? {
        if (ids.isEmpty()) return null
        // An unknown or null currentId gives index -1, so (-1 + 1) % size picks the first id.
        val index = ids.indexOf(currentId).takeIf { it >= 0 } ?: -1
        return ids[(index + 1) % ids.size]
    }

    /**
     * The id before [currentId] in [ids], wrapping at the start. An unknown
     * id steps from index 0, i.e. BACK to the last id. null only for an
     * empty pool.
     */
    fun prevInOrder(currentId: String?, ids: List<String>): String? {
        if (ids.isEmpty()) return null
        // An unknown id gives index 0, so (0 - 1 + size) % size picks the last id. Adding size
        // keeps the operand non-negative, because Kotlin's % keeps the dividend's sign.
        val index = ids.indexOf(currentId).takeIf { it >= 0 } ?: 0
        return ids[(index - 1 + ids.size) % ids.size]
    }

    /**
     * A uniformly random id from [ids], EXCLUDING [currentId] whenever the
     * pool has any other option (never the same preset back-to-back).
     * [rand] supplies a value in [0.0, 1.0) — injected so tests can pin the
     * exact pick. An unknown [currentId] simply leaves every id eligible.
     * null only for an empty pool.
     */
    fun randomNext(
        currentId: String?,
        ids: List<String>,
        rand: () -> Double,
    ): String? {
        if (ids.isEmpty()) return null
        // A single-id pool is the only case where the current preset can repeat.
        if (ids.size == 1) return ids[0]
        // The filter comes out empty only when every entry equals currentId (duplicates). In that
        // case the whole list is used.
        val options = ids.filter { it != currentId }.ifEmpty { ids }
        // NaN and negative values become 0, and values of 1.0 or more (including infinity) become
        // 0.999999, so the index stays in range. For example, 3 options with r = 0.7 gives index
        // 2.
        val r = rand().let { if (it.isNaN() || it < 0.0) 0.0 else it }.let { if (it >= 1.0) 0.999999 else it }
        val index = (options.size * r).toInt().coerceIn(0, options.lastIndex)
        return options[index]
    }

    /**
     * Dispatch one automatic advance for [mode] over [ids]. MANUAL owns no
     * policy here and always returns null.
     */
    fun advance(
        mode: TvVisualizerPresetMode,
        currentId: String?,
        ids: List<String>,
        rand: () -> Double,
    ): String? = when (mode) {
        // MANUAL never advances.
        TvVisualizerPresetMode.MANUAL -> null
        TvVisualizerPresetMode.AUTO -> nextInOrder(currentId, ids)
        TvVisualizerPresetMode.RANDOM -> randomNext(currentId, ids, rand)
    }
}
