package net.torlazo.radio.data.health

import net.torlazo.radio.playback.recovery.PlaybackFailureCategory

/**
 * A playback observation about a station, fed into [StationHealthPolicy] to update its
 * [StationHealthRecord].
 */
data class StationHealthObservation(
    val stationId: String,
    /** Index of the endpoint the observation concerns, or null if none applies. */
    val endpointIndex: Int?,
    val result: StationHealthResult,
    val failureCategory: PlaybackFailureCategory?,
    val httpStatus: Int?,
    val observedAtMs: Long,
)
