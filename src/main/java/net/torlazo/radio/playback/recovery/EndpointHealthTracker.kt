package net.torlazo.radio.playback.recovery

import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Tracks per-endpoint health across failures/successes. Endpoints without any
 * record are implicitly healthy. Deliberately knows nothing about stations or
 * failure categories -- the caller decides [immediate] (a hard 404/410-style
 * failure) vs. counting a regular consecutive failure.
 */
class EndpointHealthTracker(private val clock: Clock = SystemClock) {

    /**
     * Entries are added or replaced here but never removed; an absent id reads as a default,
     * healthy record.
     */
    private val byEndpointId = HashMap<String, EndpointHealth>()

    fun healthOf(endpointId: String): EndpointHealth =
        byEndpointId[endpointId] ?: EndpointHealth()

    /** Whether [endpointId] is available right now. Endpoints with no record, or whose cooldown has elapsed, are available. */
    fun isAvailable(endpointId: String): Boolean = healthOf(endpointId).isAvailable(clock.nowMs())

    fun recordFailure(endpointId: String, immediate: Boolean) {
        // The clock is read once, so the failure time and the cooldown end share one base.
        byEndpointId[endpointId] = EndpointHealthPolicy.recordFailure(healthOf(endpointId), clock.nowMs(), immediate)
    }

    fun recordSuccess(endpointId: String) {
        byEndpointId[endpointId] = EndpointHealthPolicy.recordSuccess(healthOf(endpointId), clock.nowMs())
    }

    /**
     * Forces [endpointId] back to available, without resetting its failure
     * history or escalation strikes (unlike [recordSuccess]).
     */
    fun clearCooldown(endpointId: String) {
        val health = healthOf(endpointId)
        if (health.cooldownUntilMs != null) {
            // consecutiveFailures is kept, so the next regular failure starts a cooldown at once,
            // at the next escalation step.
            byEndpointId[endpointId] = health.copy(cooldownUntilMs = null)
        }
    }
}
