package net.torlazo.radio.tv.visualizer

/**
 * Fixed, user-selectable seconds between automatic preset switches in the
 * radio TV ambient playback mode.
 *
 * Deserialization goes through [fromSeconds], which falls back to the
 * default for anything unknown.
 */
enum class TvVisualizerAutoInterval(val seconds: Int) {
    S15(seconds = 15),
    S30(seconds = 30),
    S60(seconds = 60),
    S120(seconds = 120),
    S300(seconds = 300);

    /**
     * Cycles in declaration order and wraps S300 back to S15. Reordering entries changes this
     * cycle and SUPPORTED_SECONDS.
     */
    fun next(): TvVisualizerAutoInterval =
        entries[(ordinal + 1) % entries.size]

    companion object {
        val DEFAULT: TvVisualizerAutoInterval = S60

        /**
         * TvAutoChangeGate rejects any interval not in this list.
         */
        val SUPPORTED_SECONDS: List<Int> = entries.map { it.seconds }

        /** Reverse lookup. Unknown/stale persisted values fall back to [DEFAULT]. */
        fun fromSeconds(seconds: Int?): TvVisualizerAutoInterval =
            entries.firstOrNull { it.seconds == seconds } ?: DEFAULT
    }
}
