/*
 * Defines a sink for playback diagnostic events where implementers override only the
 * single-argument record. The parameter-list overload packs its arguments into a RecordRequest and
 * forwards it there, so events from either call style reach the implementation the same way. A
 * companion no-op instance serves callers that need a sink but keep nothing.
 */
package net.torlazo.radio.playback.diagnostics

import net.torlazo.radio.playback.recovery.PlaybackFailureCategory

/**
 * Sink for playback diagnostic events. Each event is passed on as a
 * [RecordRequest].
 */
interface PlaybackDiagnostics {

    /**
     * Every field except type defaults to null, so null means the value was not supplied.
     */
    data class RecordRequest(
        val type: PlaybackDiagnosticEventType,
        val stationId: String? = null,
        val stationName: String? = null,
        val generation: Long? = null,
        val endpointIndex: Int? = null,
        val fromEndpointIndex: Int? = null,
        val recoveryAttempt: Int? = null,
        val failureCategory: PlaybackFailureCategory? = null,
        val httpStatus: Int? = null,
        val playerState: Int? = null,
        val playWhenReady: Boolean? = null,
        val deviceOffline: Boolean? = null,
        val durationMs: Long? = null,
        val detailCode: Int? = null,
    )

    fun record(
        type: PlaybackDiagnosticEventType,
        stationId: String? = null,
        stationName: String? = null,
        generation: Long? = null,
        endpointIndex: Int? = null,
        fromEndpointIndex: Int? = null,
        recoveryAttempt: Int? = null,
        failureCategory: PlaybackFailureCategory? = null,
        httpStatus: Int? = null,
        playerState: Int? = null,
        playWhenReady: Boolean? = null,
        deviceOffline: Boolean? = null,
        durationMs: Long? = null,
        detailCode: Int? = null,
    ) {
        /**
         * Arguments are passed by position, so reordering same-typed fields in RecordRequest, such
         * as endpointIndex and fromEndpointIndex, would silently swap their values.
         */
        record(RecordRequest(type, stationId, stationName, generation, endpointIndex, fromEndpointIndex, recoveryAttempt, failureCategory, httpStatus, playerState, playWhenReady, deviceOffline, durationMs, detailCode))
    }

    /**
     * This is the only abstract member an implementation must provide.
     */
    fun record(event: RecordRequest)

    companion object {
        /** No-op implementation that discards every event. */
        val Noop: PlaybackDiagnostics = object : PlaybackDiagnostics {
            override fun record(event: RecordRequest) = Unit
        }
    }
}
