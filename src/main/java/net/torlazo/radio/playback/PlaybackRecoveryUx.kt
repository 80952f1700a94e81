package net.torlazo.radio.playback

import net.torlazo.radio.playback.recovery.PlaybackFailureCategory
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase
import net.torlazo.radio.playback.recovery.PlaybackRecoveryState

/**
 * Maps a [PlaybackRecoveryState] onto the [PlaybackUiState] the player UI renders.
 *
 *  - **Remote cast** ([isRemoteCast]) passes the state through untouched.
 *  - A still-**playing** station keeps its phase; only the error message and the
 *    retry/network-wait flags are cleared.
 *  - A recovery state owned by a *different* station (stale after a station switch) is ignored.
 *  - **Terminal** recovery sets a TerminalError phase with the given message and allows retry.
 *  - **Waiting for network** shows a busy phase and flags the pending network resume.
 *  - **Retrying / reconnecting**, for a station that **has connected before**, shows a busy
 *    phase and flags the retry. For a station that has **never connected**, it shows the
 *    normal "Connecting" phase instead.
 *  - **Connecting** keeps a paused station paused, otherwise shows "Connecting".
 *  - **Idle** keeps the retry affordance only for a terminal error phase.
 */
internal object PlaybackRecoveryUx {

    /** How a terminal failure's message/affordances should read. */
    enum class TerminalKind { GENERIC, FORMAT_UNSUPPORTED }

    /**
     * Only DECODER_UNSUPPORTED maps to FORMAT_UNSUPPORTED. A null category and every other
     * category give GENERIC.
     */
    fun terminalKind(category: PlaybackFailureCategory?): TerminalKind =
        if (category == PlaybackFailureCategory.DECODER_UNSUPPORTED)
            TerminalKind.FORMAT_UNSUPPORTED
        else
            TerminalKind.GENERIC

    fun apply(
        base: PlaybackUiState,
        recovery: PlaybackRecoveryState,
        currentStationId: String?,
        isRemoteCast: Boolean,
        terminalMessage: String?,
    ): PlaybackUiState {
        // A remote cast skips the whole overlay, including the stale-station check.
        if (isRemoteCast) return base

        // A recovery state with a null stationId is never treated as stale and applies to the
        // current station.
        val rec = if (recovery.stationId != null && recovery.stationId != currentStationId)
            PlaybackRecoveryState.Idle
        else
            recovery

        // Real playback wins over any recovery phase. Here phase and retryAttempt stay as base has
        // them.
        if (base.isPlaying) {
            return base.copy(
                errorMessage = null,
                canRetry = false, isReconnecting = false, isWaitingForNetwork = false,
            )
        }

        return when (rec.phase) {
            // canRetry is forced true, unlike the mapper's own TerminalError. A null
            // terminalMessage clears any base message.
            PlaybackRecoveryPhase.TERMINAL_ERROR -> base.copy(
                phase = PlaybackPhase.TerminalError,
                errorMessage = terminalMessage,
                canRetry = true, isReconnecting = false, isWaitingForNetwork = false,
                retryAttempt = rec.attempt,
            )

            PlaybackRecoveryPhase.WAITING_FOR_NETWORK -> base.copy(
                phase = busyPhase(base.phase),
                errorMessage = null,
                canRetry = false, isReconnecting = false, isWaitingForNetwork = true,
                retryAttempt = rec.attempt,
            )

            // Both phases render alike, and only hasEverConnected decides between the busy phase
            // and Connecting.
            PlaybackRecoveryPhase.WAITING_RETRY, PlaybackRecoveryPhase.RECONNECTING -> {
                if (rec.hasEverConnected) {
                    // Was connected before: show a busy phase and flag the retry.
                    base.copy(
                        phase = busyPhase(base.phase),
                        errorMessage = null,
                        canRetry = false, isReconnecting = true, isWaitingForNetwork = false,
                        retryAttempt = rec.attempt,
                    )
                } else {
                    // Never connected: show it as an ordinary "Connecting".
                    base.copy(
                        phase = PlaybackPhase.Connecting,
                        errorMessage = null,
                        canRetry = false, isReconnecting = false, isWaitingForNetwork = false,
                        retryAttempt = rec.attempt,
                    )
                }
            }

            PlaybackRecoveryPhase.CONNECTING -> base.copy(
                // Keep a Paused station paused; otherwise show Connecting.
                phase = if (base.phase == PlaybackPhase.Paused) base.phase else PlaybackPhase.Connecting,
                errorMessage = null,
                canRetry = false, isReconnecting = false, isWaitingForNetwork = false,
                retryAttempt = rec.attempt,
            )

            // Phase and errorMessage stay as in base. canRetry survives only on a TerminalError
            // phase and is false otherwise.
            PlaybackRecoveryPhase.IDLE -> {
                val wasRecoveryTerminal = base.phase == PlaybackPhase.TerminalError
                base.copy(
                    canRetry = if (wasRecoveryTerminal) base.canRetry else false,
                    isReconnecting = false, isWaitingForNetwork = false,
                    retryAttempt = rec.attempt,
                )
            }
        }
    }

    /** The "working on it" phase to show while a recovery is in flight. */
    private fun busyPhase(current: PlaybackPhase): PlaybackPhase = when (current) {
        // Paused and Playing also become Buffering, so an in-flight recovery never looks paused or
        // playing. Connecting, Preparing, Buffering and the error phases are kept.
        PlaybackPhase.Idle,
        PlaybackPhase.Stopped,
        PlaybackPhase.Paused,
        PlaybackPhase.Playing -> PlaybackPhase.Buffering
        else -> current
    }
}
