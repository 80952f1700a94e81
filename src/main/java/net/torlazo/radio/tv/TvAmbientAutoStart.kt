/*
 * Defines the ambient auto-start delays in seconds, maps a stored seconds value back to an option,
 * and cycles through the options.
 */
package net.torlazo.radio.tv

/** Auto-start delay options for TV Ambient Mode. */
enum class TvAmbientAutoStart(val seconds: Int) {
    Never(0), Sec30(30), Sec60(60), Min2(120);

    companion object {
        val CYCLE = listOf(Never, Sec30, Sec60, Min2)
        /**
         * Null or unmatched seconds fall back to Never.
         */
        fun fromSeconds(seconds: Int?) = entries.firstOrNull { it.seconds == seconds } ?: Never
        /**
         * Wraps around: Min2 is at index 3, so (3 + 1) % 4 = 0 gives Never.
         */
        fun next(current: TvAmbientAutoStart): TvAmbientAutoStart = CYCLE[(CYCLE.indexOf(current).coerceAtLeast(0) + 1) % CYCLE.size]
    }
}
