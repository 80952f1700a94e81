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
