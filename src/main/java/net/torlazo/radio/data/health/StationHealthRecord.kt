package net.torlazo.radio.data.health

/**
 * A station's learned reliability record. Tracks what happened, when — the *current* state is
 * derived by [StationHealthPolicy.effectiveState] at use-time.
 */
data class StationHealthRecord(
    val stationId: String,
    val state: StationHealthState,
    val lastResult: StationHealthResult,
    val lastObservedAtMs: Long,
    val permanentFailureStreak: Int,
    val lastSuccessAtMs: Long,
)
