package net.torlazo.radio.review

/**
 * Durations use Long factors because 90 days is 7,776,000,000 ms, beyond Int range.
 */
object ReviewConfig {

    /**
     * Minimum amount of listening time before app is considered engaged.
     */
    const val MIN_LISTENING_MS = 30L * 60L * 1_000L

    /**
     * Minimum number of meaningful app sessions before launching a review.
     */
    const val MIN_SESSIONS = 3

    /**
     * 30 × 60 × 1,000 = 1,800,000 ms, thirty minutes.
     */
    const val SESSION_GAP_MS = 30L * 60L * 1_000L

    /**
     * Minimum time that must pass after a playback failure before showing a
     * review prompt.
     */
    const val PLAYBACK_ERROR_COOLDOWN_MS = 24L * 60L * 60L * 1_000L

    /**
     * Persist listening progress roughly every 5 minutes.
     */
    const val LISTENING_CHECKPOINT_MS = 5L * 60L * 1_000L

    /**
     * Minimum pause between Google Play in-app review prompt attempts.
     */
    const val REVIEW_ATTEMPT_COOLDOWN_MS = 90L * 24L * 60L * 60L * 1_000L

    /**
     * Tiny delay after foregrounding.
     */
    const val FOREGROUND_SETTLE_DELAY_MS = 4_000L
}
