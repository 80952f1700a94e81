/*
 * Sorts kbps values into four gapless half-open ranges, returning null outside 8–1024, and
 * resolves a bucket from its enum name.
 */
package net.torlazo.radio.data.search

/** Coarse bitrate bucket. */
enum class BitrateBucket(val label: String, val minInclusive: Int, val maxExclusive: Int) {
    UNDER_96("Under 96 kbps", 0, 96),
    KBPS_96_159("96–159 kbps", 96, 160),
    KBPS_160_255("160–255 kbps", 160, 256),
    KBPS_256_PLUS("256 kbps and up", 256, Int.MAX_VALUE);

    companion object {
        const val MIN_PLAUSIBLE = 8
        const val MAX_PLAUSIBLE = 1024

        fun of(kbps: Int?): BitrateBucket? {
            if (kbps == null || kbps < MIN_PLAUSIBLE || kbps > MAX_PLAUSIBLE) return null
            // The ranges tile from 0 upward with no gaps, so first always finds a match; 160 falls
            // in KBPS_160_255.
            return entries.first { kbps >= it.minInclusive && kbps < it.maxExclusive }
        }

        fun fromKey(key: String): BitrateBucket? = entries.firstOrNull { it.name == key }
    }
}
