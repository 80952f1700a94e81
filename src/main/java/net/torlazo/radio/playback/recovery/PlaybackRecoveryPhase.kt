package net.torlazo.radio.playback.recovery

/**
 * High-level phase of the reconnect/recovery cycle as observed by the UI.
 */
enum class PlaybackRecoveryPhase {
    /** No recovery in flight. */
    IDLE,

    CONNECTING,

    RECONNECTING,

    WAITING_RETRY,

    WAITING_FOR_NETWORK,

    /**
     * This is the only phase where isTerminal is true.
     */
    TERMINAL_ERROR,
}
