package net.torlazo.radio.data.health

import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEvent
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory

/**
 * Pure mapping from a [PlaybackDiagnosticEvent] to a [StationHealthObservation].
 *
 * Only the explicit outcome events are consumed:
 * [PlaybackDiagnosticEventType.PLAYING],
 * [PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED], and
 * [PlaybackDiagnosticEventType.TERMINAL_ERROR]. All other event types are ignored,
 * as are events without a station id or reported while the device was offline.
 *
 * Heuristic mapping summary:
 *  - `PLAYING` / `RECOVERY_SUCCEEDED` -> [StationHealthResult.SUCCESS]
 *  - `TERMINAL_ERROR` with [PlaybackFailureCategory.DECODER_UNSUPPORTED]
 *    -> [StationHealthResult.UNSUPPORTED]
 *  - `TERMINAL_ERROR` with HTTP 404/410 or
 *    [PlaybackFailureCategory.SOURCE_UNAVAILABLE]/`PERMANENT_HTTP`
 *    -> [StationHealthResult.PERMANENT_FAILURE]
 *  - other `TERMINAL_ERROR` with HTTP 401/403 or unknown -> [StationHealthResult.UNKNOWN]
 *  - all other event types -> null
 */
object StationHealthDeriver {

    fun fromEvent(e: PlaybackDiagnosticEvent): StationHealthObservation? {
        val stationId = e.stationId ?: return null
        // A null offline flag is treated as online and the event is kept.
        if (e.deviceOffline == true) return null

        val result: StationHealthResult = when (e.type) {
            PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED,
            PlaybackDiagnosticEventType.PLAYING,
            -> StationHealthResult.SUCCESS
            PlaybackDiagnosticEventType.TERMINAL_ERROR -> when {
                // Branch order decides the result. A decoder failure wins over any HTTP status.
                // 401/403 gives UNKNOWN even when the category is SOURCE_UNAVAILABLE or
                // PERMANENT_HTTP, because the status is tested first.
                e.failureCategory == PlaybackFailureCategory.DECODER_UNSUPPORTED ->
                    StationHealthResult.UNSUPPORTED
                e.httpStatus == 404 || e.httpStatus == 410 ->
                    StationHealthResult.PERMANENT_FAILURE
                e.httpStatus == 401 || e.httpStatus == 403 ->
                    StationHealthResult.UNKNOWN
                e.failureCategory == PlaybackFailureCategory.SOURCE_UNAVAILABLE ||
                    e.failureCategory == PlaybackFailureCategory.PERMANENT_HTTP ->
                    StationHealthResult.PERMANENT_FAILURE
                else -> StationHealthResult.UNKNOWN
            }
            else -> return null
        }

        // Endpoint index, category and status are copied as reported and may be null.
        return StationHealthObservation(
            stationId = stationId,
            endpointIndex = e.endpointIndex,
            result = result,
            failureCategory = e.failureCategory,
            httpStatus = e.httpStatus,
            observedAtMs = e.timestampMs,
        )
    }
}
