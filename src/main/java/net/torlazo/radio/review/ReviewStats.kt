package net.torlazo.radio.review

/**
 * Aggregated raw metrics for review eligibility.
 */
data class ReviewStats(
    val sessionCount: Int = 0,
    val totalListeningMs: Long = 0,
    val lastPlaybackErrorAt: Long? = null,
    val lastReviewAttemptAt: Long? = null,
    val lastSessionStartedAt: Long? = null,
)

fun ReviewStats.isEligible(now: Long = System.currentTimeMillis()): Boolean {
    // The first failing check returns false, so later checks only run for users with at least
    // three sessions.
    if (sessionCount < 3) {
        return false
    }

    // At least 30 minutes of total listening.
    if (totalListeningMs < 1_800_000L) {
        return false
    }

    // No playback error within the last 24 hours.
    if (lastPlaybackErrorAt != null && now - lastPlaybackErrorAt < 86_400_000L) {
        return false
    }

    // No review attempt within the last 90 days.
    if (lastReviewAttemptAt != null && now - lastReviewAttemptAt < 7_776_000_000L) {
        return false
    }

    return true
}
