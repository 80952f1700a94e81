package net.torlazo.radio.playback.recovery

/** Observable health of a single stream endpoint. */
enum class EndpointHealthState {
    /**
     * No consecutive failures and no active cooldown.
     */
    HEALTHY,
    DEGRADED,
    COOLDOWN,
}
