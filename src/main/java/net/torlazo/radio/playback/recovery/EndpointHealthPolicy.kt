package net.torlazo.radio.playback.recovery

/**
 * Pure functions describing how [EndpointHealth] evolves over time. No clock of
 * its own -- [nowMs] is always passed in.
 */
object EndpointHealthPolicy {
    /** One failure within a cycle is treated as noise (transient congestion). */
    const val FAILOVER_AFTER_TRANSIENT_FAILURES = 2

    /**
     * 120,000 ms, 300,000 ms and 900,000 ms respectively.
     */
    const val COOLDOWN_FIRST_MS: Long = 2 * 60 * 1000L
    const val COOLDOWN_REPEATED_MS: Long = 5 * 60 * 1000L
    const val COOLDOWN_MAX_MS: Long = 15 * 60 * 1000L

    /**
     * Cooldown duration for the Nth consecutive cooldown episode (0-based),
     * capped at [COOLDOWN_MAX_MS] -- episodeIndex 0 is the first-ever cooldown,
     * 1 is the next one, and so on. After [COOLDOWN_REPEATED_MS]'s slot, every
     * further episode stays at [COOLDOWN_MAX_MS].
     */
    fun cooldownDurationMs(episodeIndex: Int): Long = when {
        // A negative index is treated as the first episode.
        episodeIndex <= 0 -> COOLDOWN_FIRST_MS
        episodeIndex == 1 -> COOLDOWN_REPEATED_MS
        else -> COOLDOWN_MAX_MS
    }

    fun recordFailure(current: EndpointHealth, nowMs: Long, immediate: Boolean): EndpointHealth {
        val newFailures = current.consecutiveFailures + 1
        // With the threshold at 2, the first regular failure is only counted and the second starts
        // a cooldown. Every later failure also opens a new episode, extending and escalating the
        // cooldown.
        val shouldCooldown = immediate || newFailures >= FAILOVER_AFTER_TRANSIENT_FAILURES
        return if (shouldCooldown) {
            current.copy(
                consecutiveFailures = newFailures,
                cooldownEpisodes = current.cooldownEpisodes + 1,
                lastFailureAtMs = nowMs,
                cooldownUntilMs = nowMs + cooldownDurationMs(current.cooldownEpisodes),
            )
        } else {
            current.copy(
                consecutiveFailures = newFailures,
                lastFailureAtMs = nowMs,
            )
        }
    }

    /**
     * Resets the failure counter and escalation ladder -- a working endpoint
     * shouldn't keep escalating on future unrelated failures.
     */
    fun recordSuccess(current: EndpointHealth, nowMs: Long): EndpointHealth = EndpointHealth(
        consecutiveFailures = 0,
        cooldownEpisodes = 0,
        lastFailureAtMs = current.lastFailureAtMs,
        cooldownUntilMs = null,
        lastSuccessfulAtMs = nowMs,
    )
}
