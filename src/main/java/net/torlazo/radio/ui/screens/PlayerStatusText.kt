package net.torlazo.radio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.torlazo.radio.R
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState

/**
 * The localised status line for [playback], as the mini player shows it: reconnecting and waiting
 * for the network win over the phase; an error prefers the player's own message. Idle reads as
 * ready.
 */
@Composable
fun playerStatusText(playback: PlaybackUiState): String = when {
    playback.isReconnecting -> stringResource(R.string.playback_reconnecting)
    playback.isWaitingForNetwork -> stringResource(R.string.playback_waiting_for_network)
    playback.phase == PlaybackPhase.Connecting -> stringResource(R.string.playback_connecting)
    playback.phase == PlaybackPhase.Preparing -> stringResource(R.string.playback_preparing)
    playback.phase == PlaybackPhase.Buffering -> stringResource(R.string.playback_buffering)
    playback.phase == PlaybackPhase.Playing -> stringResource(R.string.playback_live)
    playback.phase == PlaybackPhase.Paused -> stringResource(R.string.playback_paused)
    playback.phase == PlaybackPhase.RecoverableError || playback.phase == PlaybackPhase.TerminalError ->
        playback.errorMessage ?: stringResource(R.string.playback_unable)
    playback.phase == PlaybackPhase.Stopped -> stringResource(R.string.playback_stopped)
    else -> stringResource(R.string.playback_ready)
}
