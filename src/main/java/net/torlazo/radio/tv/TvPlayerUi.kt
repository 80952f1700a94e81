/*
 * Converts a PlaybackUiState into a flat TV player model. from() first picks one Status by
 * priority, then derives the play/pause action, the retry and buffering flags, the error text and
 * the track fields from that status and a few raw playback flags. Station selection and skip
 * availability come from the caller, not from playback.
 */
package net.torlazo.radio.tv

import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState

/**
 * TV-specific view model for the player.
 * Derived from [PlaybackUiState].
 */
data class TvPlayerUi(
    val status: Status,
    val playPauseAction: PlayPause,
    val showRetry: Boolean,
    val showBuffering: Boolean,
    val errorMessage: String?,
    val trackTitle: String?,
    val trackArtist: String?,
    val trackDisplayText: String?,
    val trackChangeId: Int,
    val skipEnabled: Boolean,
    val favoriteEnabled: Boolean,
) {
    enum class Status {
        Idle,
        Connecting,
        Buffering,
        Playing,
        Paused,
        Reconnecting,
        WaitingForNetwork,
        RecoverableError,
        TerminalError,
        Stopped,
    }

    enum class PlayPause {
        Play,
        Pause,
    }

    companion object {
        fun from(
            playback: PlaybackUiState,
            hasSelectedStation: Boolean,
            canSkip: Boolean,
        ): TvPlayerUi {
            // Order matters here: the network-wait and reconnect flags override whatever phase is
            // reported, so a Playing phase with isReconnecting set yields Reconnecting. Preparing
            // is folded into Buffering, and any phase not listed falls to Idle.
            val status = when {
                playback.isWaitingForNetwork -> Status.WaitingForNetwork
                playback.isReconnecting -> Status.Reconnecting
                playback.phase == PlaybackPhase.TerminalError -> Status.TerminalError
                playback.phase == PlaybackPhase.RecoverableError -> Status.RecoverableError
                playback.phase == PlaybackPhase.Playing -> Status.Playing
                playback.phase == PlaybackPhase.Paused -> Status.Paused
                playback.phase == PlaybackPhase.Stopped -> Status.Stopped
                playback.phase == PlaybackPhase.Buffering ||
                    playback.phase == PlaybackPhase.Preparing -> Status.Buffering
                playback.phase == PlaybackPhase.Connecting -> Status.Connecting
                else -> Status.Idle
            }

            // canRetry turns on showRetry even outside the two error statuses.
            val canResume = playback.canRetry
            // isActive reads raw playback state, not status, so while reconnecting or waiting for
            // network with isPlaying true the button still offers Pause.
            val isActive = playback.isPlaying ||
                playback.phase == PlaybackPhase.Buffering ||
                playback.phase == PlaybackPhase.Preparing ||
                playback.phase == PlaybackPhase.Connecting

            // Track fields are cleared in error and Idle states; trackDisplayText additionally
            // requires nowPlayingIsTrack.
            val showTrack = status != Status.RecoverableError &&
                status != Status.TerminalError &&
                status != Status.Idle

            return TvPlayerUi(
                status = status,
                playPauseAction = if (isActive) PlayPause.Pause else PlayPause.Play,
                showRetry = canResume || status == Status.TerminalError || status == Status.RecoverableError,
                showBuffering = status == Status.Buffering ||
                    status == Status.Connecting ||
                    status == Status.Reconnecting ||
                    status == Status.WaitingForNetwork,
                errorMessage = playback.errorMessage.takeIf {
                    // The message is kept only for the two error statuses, so an old error text is
                    // dropped as soon as the status leaves them.
                    status == Status.TerminalError || status == Status.RecoverableError
                },
                trackTitle = if (showTrack) playback.nowPlayingTrackTitle else null,
                trackArtist = if (showTrack) playback.nowPlayingTrackArtist else null,
                trackDisplayText = if (showTrack && playback.nowPlayingIsTrack) {
                    playback.nowPlayingDisplayText
                } else {
                    null
                },
                trackChangeId = playback.trackChangeId,
                skipEnabled = canSkip,
                favoriteEnabled = hasSelectedStation,
            )
        }
    }
}
