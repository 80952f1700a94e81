/*
 * Records one probe of a single station endpoint; StationProbeSummaryReducer reads only its result
 * field.
 */
package net.torlazo.radio.data.health

data class StreamProbeOutcome(
    val stationId: String,
    val endpointIndex: Int,
    val result: StreamProbeResult,
    val httpStatus: Int? = null,
    val contentType: String? = null,
    val redirectCount: Int = 0,
    val durationMs: Long = 0,
    val sanitizedHost: String? = null,
)
