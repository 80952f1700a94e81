/*
 * Names the kinds of playback diagnostic events as a closed set of enum constants, and each
 * PlaybackDiagnosticEvent carries exactly one of them in its non-null type field.
 */
package net.torlazo.radio.playback.diagnostics

enum class PlaybackDiagnosticEventType {
    STATION_CHANGED,
    CONNECTING,
    READY,
    PLAYING,
    BUFFERING_STARTED,
    BUFFERING_RECOVERED,
    STALL_CONFIRMED,
    SILENCE_CONFIRMED,
    PLAYER_ERROR,
    RETRY_SCHEDULED,
    RETRY_STARTED,
    FAILOVER_SCHEDULED,
    ENDPOINT_SWITCHED,
    RECOVERY_SUCCEEDED,
    TERMINAL_ERROR,
    USER_RETRY,
    USER_STOP,
    USER_PAUSE,
    NETWORK_OFFLINE_FAILURE,
    NETWORK_RECOVERED,
    WAITING_FOR_NETWORK,
}
