package net.torlazo.radio.playback.recovery

/**
 * A single endpoint's health record. Immutable; create an updated copy rather
 * than mutating. [cooldownUntilMs] being non-null is the source of truth for
 * "currently in cooldown" -- see [state]/[isAvailable] -- rather than just
 * whether the counter is large.
 */
data class EndpointHealth(
    val consecutiveFailures: Int = 0,
    val cooldownEpisodes: Int = 0,
    val lastFailureAtMs: Long? = null,
    val cooldownUntilMs: Long? = null,
    val lastSuccessfulAtMs: Long? = null,
) {
    fun state(nowMs: Long): EndpointHealthState = when {
        // After the cooldown ends, this falls through to DEGRADED or HEALTHY even though
        // cooldownUntilMs is still set.
        cooldownUntilMs != null && nowMs < cooldownUntilMs -> EndpointHealthState.COOLDOWN
        consecutiveFailures > 0 -> EndpointHealthState.DEGRADED
        else -> EndpointHealthState.HEALTHY
    }

    fun isAvailable(nowMs: Long): Boolean {
        val until = cooldownUntilMs ?: return true
        // Available again at exactly the cooldown end, matching state().
        return nowMs >= until
    }
}
