/*
 * Turns a raw player snapshot and a connection flag into one PlaybackUiState, in a fixed order of
 * precedence: disconnected, then terminal error, then recoverable error, then a phase taken from
 * the integer playback state. The recoverable-error branch sets canRetry true, while the terminal
 * and normal branches set it false. Every branch passes the media id, title, subtitle and artwork
 * through unchanged.
 */
package net.torlazo.radio.playback

/**
 * Maps player state + connection flag into a render-friendly UI model.
 */
object PlaybackStateMapper {
    fun map(
        connected: Boolean,
        playbackState: Int,
        playWhenReady: Boolean,
        isPlaying: Boolean,
        mediaId: String?,
        title: String?,
        subtitle: String?,
        artworkUri: String?,
        errorMessage: String?,
        hasRecoverableError: Boolean,
        hasTerminalError: Boolean,
    ): PlaybackUiState {
        // Disconnected wins over both error flags. Fields not passed here, such as isPlaying and
        // canRetry, keep the constructor defaults.
        if (!connected) {
            return PlaybackUiState(
                connected = false,
                phase = PlaybackPhase.Connecting,
                stationId = mediaId,
                title = title,
                subtitle = subtitle,
                artworkUri = artworkUri,
            )
        }

        // This is checked before the recoverable flag, so when both flags are set the terminal
        // error shows, with no retry.
        if (hasTerminalError) {
            return PlaybackUiState(
                connected = true,
                phase = PlaybackPhase.TerminalError,
                stationId = mediaId,
                title = title,
                subtitle = subtitle,
                artworkUri = artworkUri,
                errorMessage = errorMessage,
                canRetry = false,
            )
        }

        if (hasRecoverableError) {
            return PlaybackUiState(
                connected = true,
                phase = PlaybackPhase.RecoverableError,
                stationId = mediaId,
                title = title,
                subtitle = subtitle,
                artworkUri = artworkUri,
                errorMessage = errorMessage,
                canRetry = true,
            )
        }

        // Player states: 1 = idle, 2 = buffering, 3 = ready, 4 = ended.
        val basePhase = when (playbackState) {
            // While buffering, playWhenReady false reads as Paused rather than Buffering.
            2 -> if (playWhenReady) PlaybackPhase.Buffering else PlaybackPhase.Paused
            // In the ready state, isPlaying false with playWhenReady true still shows Buffering.
            3 -> when {
                isPlaying -> PlaybackPhase.Playing
                playWhenReady -> PlaybackPhase.Buffering
                else -> PlaybackPhase.Paused
            }
            4 -> PlaybackPhase.Stopped
            // An idle player with a media id counts as Stopped, and one without a media id counts
            // as Idle.
            1 -> when {
                mediaId == null -> PlaybackPhase.Idle
                else -> PlaybackPhase.Stopped
            }
            else -> PlaybackPhase.Idle
        }

        // An idle player with an item and playWhenReady set is about to start: show Preparing.
        val phase = when {
            // This case keeps Buffering as it is, so the result differs from basePhase only in the
            // Preparing case below.
            basePhase == PlaybackPhase.Buffering && playbackState == 2 && mediaId != null -> PlaybackPhase.Buffering
            // For example, state 1 with playWhenReady true and a non-null mediaId becomes
            // Preparing instead of the Stopped chosen above.
            playbackState == 1 && playWhenReady && mediaId != null -> PlaybackPhase.Preparing
            else -> basePhase
        }

        // Either source is enough, so a reported isPlaying true stays true even when the phase is
        // Buffering or Paused.
        val resolvedIsPlaying = isPlaying || phase == PlaybackPhase.Playing
        return PlaybackUiState(
            connected = true,
            phase = phase,
            stationId = mediaId,
            title = title,
            subtitle = subtitle,
            artworkUri = artworkUri,
            errorMessage = null,
            isPlaying = resolvedIsPlaying,
            canRetry = false,
        )
    }
}
