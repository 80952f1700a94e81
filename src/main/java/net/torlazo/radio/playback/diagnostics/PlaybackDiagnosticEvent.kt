/*
 * Holds one playback diagnostic record as an immutable value: two Long timestamps and an event
 * type are required, and every other field is nullable with a null default, so callers set only
 * the context that applies.
 */
package net.torlazo.radio.playback.diagnostics

import net.torlazo.radio.playback.recovery.PlaybackFailureCategory

data class PlaybackDiagnosticEvent(
    val timestampMs: Long,
    val monotonicMs: Long,
    val type: PlaybackDiagnosticEventType,
    val recoverySequenceId: Int? = null,
    val stationId: String? = null,
    val stationName: String? = null,
    val playbackGeneration: Long? = null,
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
