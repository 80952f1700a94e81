package net.torlazo.radio.home

/**
 * Coarse part of the day the user is (probably) awake/listening in. Keeps the "by time" signal
 * simple and explainable.
 */
enum class Daypart {
    MORNING,   // 05:00–11:00
    DAYTIME,   // 11:00–17:00
    EVENING,   // 17:00–22:00
    NIGHT;     // 22:00–05:00

    companion object {
        fun ofHour(hour24: Int): Daypart {
            // Double modulo wraps any Int into 0..23: -1 gives 23 (NIGHT), 29 gives 5 (MORNING).
            val h = ((hour24 % 24) + 24) % 24
            return when (h) {
                in 5..10 -> MORNING
                in 11..16 -> DAYTIME
                in 17..21 -> EVENING
                else -> NIGHT
            }
        }
    }
}
