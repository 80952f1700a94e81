package net.torlazo.radio.tv.visualizer

/**
 * How the full-screen visualizer cycles presets.
 *
 * - [MANUAL] the user keeps the selected preset until they change it.
 * - [AUTO] advances to the next preset on an interval.
 * - [RANDOM] jumps to a random different preset on the same interval.
 *
 * Unknown/blank values fall back to [DEFAULT].
 */
enum class TvVisualizerPresetMode {
    MANUAL,
    AUTO,
    RANDOM;

    /**
     * Cycles MANUAL → AUTO → RANDOM and then back to MANUAL.
     */
    fun next(): TvVisualizerPresetMode = entries[(ordinal + 1) % entries.size]

    /** True for the modes that advance the preset on their own. */
    val isAutomatic: Boolean get() = this != MANUAL

    companion object {
        val DEFAULT = MANUAL

        /**
         * Input is trimmed and matched case-insensitively, and null or unknown input gives MANUAL.
         */
        fun fromStorage(raw: String?): TvVisualizerPresetMode =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
