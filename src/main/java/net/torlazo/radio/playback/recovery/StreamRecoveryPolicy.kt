package net.torlazo.radio.playback.recovery

import kotlin.math.roundToLong

/**
 * Backoff/timing policy for stream recovery. [baseDelayMs] and
 * [delayForAttemptMs] are pure: the random jitter factor is supplied by the
 * caller rather than sampled here, so every jitter scenario can be asserted
 * deterministically.
 */
object StreamRecoveryPolicy {
    /** Maximum automatic attempts for categories that are not indefinitely retryable. */
    const val BOUNDED_MAX_ATTEMPTS = 3

    val RETRY_DELAYS_MS: LongArray = longArrayOf(2_000, 5_000, 10_000, 20_000)
    const val MAX_RETRY_DELAY_MS = 30_000L
    const val JITTER_FRACTION = 0.15

    const val RETRY_AFTER_MIN_MS = 2_000L
    const val RETRY_AFTER_MAX_MS = 60_000L

    const val STALL_TIMEOUT_MS = 18_000L

    const val STABLE_PLAYBACK_RESET_MS = 60_000L

    const val STARTUP_TIMEOUT_MS = 18_000L

    const val REBUFFER_TIMEOUT_MS = 18_000L

    /**
     * `baseDelayMs` for [attempt] (1-based), before any jitter. A positive
     * server-supplied Retry-After takes precedence over the default schedule,
     * clamped to [RETRY_AFTER_MIN_MS]..[RETRY_AFTER_MAX_MS].
     */
    fun baseDelayMs(attempt: Int, retryAfterMs: Long? = null): Long {
        if (retryAfterMs != null && retryAfterMs > 0) {
            // Zero or negative values are ignored; 500 ms becomes 2 s and 120 s becomes 60 s.
            return retryAfterMs.coerceIn(RETRY_AFTER_MIN_MS, RETRY_AFTER_MAX_MS)
        }
        val idx = (attempt - 1).coerceAtLeast(0)
        // Attempt 1 waits 2 s, attempt 4 waits 20 s, attempt 5 onward waits 30 s; attempts below 1
        // count as 1.
        return if (idx < RETRY_DELAYS_MS.size) RETRY_DELAYS_MS[idx] else MAX_RETRY_DELAY_MS
    }

    /** Applies ±[JITTER_FRACTION] jitter to [baseMs], where [rnd] is a caller-supplied sample in `[0,1)`. Never returns < 0. */
    fun withJitter(baseMs: Long, rnd: Double): Long {
        // Maps rnd to a factor of 0.85..1.15: rnd 0 gives 0.85, 0.5 gives 1.0, so 10 s becomes
        // 8.5..11.5 s.
        val clamped = rnd.coerceIn(0.0, 0.999999)
        val factor = 1.0 + (clamped * 2.0 - 1.0) * JITTER_FRACTION
        // The upper bound is base plus 15%, floored at 0, so a negative base yields 0.
        return (baseMs * factor).roundToLong().coerceIn(0L, (baseMs * (1.0 + JITTER_FRACTION)).roundToLong().coerceAtLeast(0L))
    }

    fun delayForAttemptMs(attempt: Int, retryAfterMs: Long? = null, rnd: Double = 0.5): Long =
        withJitter(baseDelayMs(attempt, retryAfterMs), rnd)

    /**
     * Whether a failure in [category] should schedule another automatic retry,
     * given [attemptsMade] automatic attempts have already been spent.
     * Indefinitely retryable categories keep retrying regardless of
     * [attemptsMade]; other auto-retryable categories are bounded to
     * [BOUNDED_MAX_ATTEMPTS]. Non-retryable categories never auto-retry.
     */
    fun shouldAutoRetry(category: PlaybackFailureCategory, attemptsMade: Int): Boolean =
        category.isAutoRetryable && (category.isIndefinitelyRetryable || attemptsMade < BOUNDED_MAX_ATTEMPTS)
}
