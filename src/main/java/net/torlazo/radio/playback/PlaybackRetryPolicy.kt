package net.torlazo.radio.playback

/**
 * Exponential backoff retry for transient playback errors.
 */
class PlaybackRetryPolicy(
    private val maxAttempts: Int = MAX_ATTEMPTS,
    private val baseDelayMs: Long = BASE_DELAY_MS,
) {
    private var currentMediaId: String? = null
    private var attemptsForCurrentItem: Int = 0
    /**
     * Once set, only onMediaItemChanged clears it.
     */
    private var cancelled: Boolean = false

    /** Reset counters for a new media item. */
    fun onMediaItemChanged(mediaId: String?) {
        currentMediaId = mediaId
        attemptsForCurrentItem = 0
        cancelled = false
    }

    /** Stop retrying until the next media item change. */
    fun cancel() {
        cancelled = true
        // The counter resets, but shouldRetry still returns false until the next
        // onMediaItemChanged.
        attemptsForCurrentItem = 0
    }

    /**
     * Whether a transient error should be retried. Returns false once the
     * configured budget for the current item is exhausted.
     */
    fun shouldRetry(isTransient: Boolean): Boolean {
        if (cancelled) return false
        if (!isTransient) return false
        // With no item set, including before the first onMediaItemChanged, nothing is retried.
        if (currentMediaId == null) return false
        return attemptsForCurrentItem < maxAttempts
    }

    /** Delay before the next attempt; bumps the attempt counter. */
    fun nextDelayMs(): Long {
        val clampedAttempt = attemptsForCurrentItem.coerceAtLeast(0)
        // The counter advances here, not in shouldRetry, so calling shouldRetry alone never uses
        // up the budget.
        attemptsForCurrentItem += 1
        // The exponent is capped at 3, so with the 1000 ms base, attempts 0, 1, 2, 3, 4 wait 1000,
        // 2000, 4000, 8000, 8000 ms.
        val max = 1L shl clampedAttempt.coerceAtMost(3)
        return baseDelayMs * max
    }

    fun attemptsUsed(): Int = attemptsForCurrentItem

    companion object {
        const val MAX_ATTEMPTS = 3
        const val BASE_DELAY_MS = 1_000L

        /**
         * Returns true when the given playback error code is treated as a transient
         * problem: the listed codes and the whole 2000..2999 range.
         */
        fun isTransientErrorCode(errorCode: Int): Boolean = when (errorCode) {
            // 1002 and 1003 lie outside the 2000..2999 range. The listed 2xxx codes would pass the
            // range check anyway.
            1002,
            1003,
            2001,
            2002,
            2003,
            2004 -> true
            else -> errorCode in 2000..2999
        }
    }
}
