package net.torlazo.radio.home.listening

/**
 * How much one listening session says about the listener: its [Quality] class and the weights
 * the profile and the ranking give it. Pure.
 */
object ListeningPolicy {
    /** Below this a session is an accidental start or a quick skip. */
    const val ACCIDENTAL_MAX_MS = 10_000L
    /** From this on a session counts as real listening, even when it ended in an error. */
    const val MEANINGFUL_MIN_MS = 60_000L
    /** A session's recency weight halves every this many ms of age. */
    const val RECENCY_HALF_LIFE_MS = 14 * 24 * 60 * 60 * 1000L

    enum class Quality {
        /** At least [MEANINGFUL_MIN_MS] of listening. */
        MEANINGFUL,
        /** Shorter than [ACCIDENTAL_MAX_MS] without an error: a skip. */
        ACCIDENTAL,
        /** Shorter than [MEANINGFUL_MIN_MS] and ended by an error. */
        FAILED,
        /** Between a skip and real listening. */
        LOW_VALUE,
    }

    fun classify(listenedMs: Long, completedNormally: Boolean): Quality = when {
        listenedMs >= MEANINGFUL_MIN_MS -> Quality.MEANINGFUL
        !completedNormally -> Quality.FAILED
        listenedMs < ACCIDENTAL_MAX_MS -> Quality.ACCIDENTAL
        else -> Quality.LOW_VALUE
    }

    fun isMeaningful(listenedMs: Long, completedNormally: Boolean): Boolean =
        classify(listenedMs, completedNormally) == Quality.MEANINGFUL

    /** 1.0 for age 0 (or a future end), halving every [RECENCY_HALF_LIFE_MS]. */
    fun recencyWeight(ageMs: Long): Double =
        Math.pow(0.5, ageMs.coerceAtLeast(0L).toDouble() / RECENCY_HALF_LIFE_MS)

    /** Weight of one session by its quality: skips and failures add (almost) nothing. */
    fun sessionWeight(listenedMs: Long, completedNormally: Boolean): Double =
        when (classify(listenedMs, completedNormally)) {
            Quality.MEANINGFUL -> 1.0
            Quality.LOW_VALUE -> 0.3
            Quality.ACCIDENTAL -> 0.05
            Quality.FAILED -> 0.0
        }
}
