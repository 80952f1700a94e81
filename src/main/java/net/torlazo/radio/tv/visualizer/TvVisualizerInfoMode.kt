package net.torlazo.radio.tv.visualizer

/**
 * How the now-playing info overlay behaves over the full-screen visualizer.
 *
 * - [ALWAYS] keeps the track info on screen the whole time.
 * - [ON_CHANGE] shows it briefly when the station/track changes. **Default**.
 * - [NEVER] hides info entirely.
 *
 * Persisted as the enum name; unknown/blank values fall back to [DEFAULT].
 */
enum class TvVisualizerInfoMode {
    ALWAYS,
    ON_CHANGE,
    NEVER;

    /**
     * Cycles ALWAYS → ON_CHANGE → NEVER → ALWAYS, so reordering the entries changes the cycle.
     */
    fun next(): TvVisualizerInfoMode = entries[(ordinal + 1) % entries.size]

    companion object {
        val DEFAULT = ON_CHANGE

        /**
         * Input is trimmed and matched case-insensitively, so " on_change " parses; null also
         * gives DEFAULT.
         */
        fun fromStorage(raw: String?): TvVisualizerInfoMode =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
