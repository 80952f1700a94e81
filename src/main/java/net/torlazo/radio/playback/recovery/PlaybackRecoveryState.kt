package net.torlazo.radio.playback.recovery

/**
 * Observable recovery state published to the UI.
 */
data class PlaybackRecoveryState(
    val phase: PlaybackRecoveryPhase = PlaybackRecoveryPhase.IDLE,
    val attempt: Int = 0,
    val failureCategory: PlaybackFailureCategory? = null,
    /** Latest known failure, kept so the UI can show why recovery gave up. */
    val lastFailureCategory: PlaybackFailureCategory? = null,
    val nextRetryAtMs: Long? = null,
    val hasEverConnected: Boolean = false,
    val stationId: String? = null,
    val generation: Long = 0,
) {
    /**
     * IDLE and TERMINAL_ERROR are excluded, so isRecovering and isTerminal are never both true.
     */
    val isRecovering: Boolean
        get() = phase == PlaybackRecoveryPhase.CONNECTING ||
            phase == PlaybackRecoveryPhase.RECONNECTING ||
            phase == PlaybackRecoveryPhase.WAITING_RETRY ||
            phase == PlaybackRecoveryPhase.WAITING_FOR_NETWORK

    val isTerminal: Boolean get() = phase == PlaybackRecoveryPhase.TERMINAL_ERROR

    companion object {
        /**
         * Data-class equality means any default-constructed state equals Idle.
         */
        val Idle = PlaybackRecoveryState()
    }
}
