/*
 * Draws a fixed-height playback strip from a PlaybackUiState snapshot, a StationTheme and a
 * sleep-timer state, and composes nothing when showMiniPlayer is false. It keeps no state of its
 * own: user actions leave only through the three callbacks, and the bar changes only when the
 * caller passes new state. Its second text line is built from the reconnect flag, the playback
 * phase, the sleep timer and any now-playing track text. Artwork uses trackArtworkUri when it is
 * non-blank, otherwise playback.artworkUri, and shows a radio icon while loading or on failure.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import net.torlazo.radio.R
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.playback.SleepTimerLogic
import net.torlazo.radio.playback.SleepTimerUiState
import net.torlazo.radio.ui.theme.StationTheme

/**
 * Persistent bottom mini-player bar.
 * Displays the current station logo, name, status, and Play/Pause + Stop controls.
 * Tapping anywhere on non-button area opens the Now Playing screen.
 */
@Composable
fun MiniPlayerBar(
    playback: PlaybackUiState,
    theme: StationTheme,
    sleepTimer: SleepTimerUiState = SleepTimerUiState(),
    onOpenNowPlaying: () -> Unit,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    trackArtworkUri: String? = null
) {
    // Returning before any layout is emitted means the bar takes up no space at all, rather than
    // leaving an empty 72dp strip.
    if (!playback.showMiniPlayer) return

    // Branch order matters: isReconnecting is tested first, so it overrides any phase. For
    // example, Buffering with isReconnecting true shows the reconnecting string. Phases not listed
    // here produce an empty string.
    val statusText = when {
        playback.isReconnecting -> stringResource(R.string.playback_reconnecting)
        playback.phase == PlaybackPhase.Connecting -> stringResource(R.string.playback_connecting)
        playback.phase == PlaybackPhase.Preparing -> stringResource(R.string.playback_preparing)
        playback.phase == PlaybackPhase.Buffering -> stringResource(R.string.playback_buffering)
        playback.phase == PlaybackPhase.Playing -> stringResource(R.string.playback_live)
        playback.phase == PlaybackPhase.Paused -> stringResource(R.string.playback_paused)
        // Both error phases share one branch. The state's errorMessage is used whenever it is
        // non-null, even if blank, and the generic string is used only when it is null.
        playback.phase == PlaybackPhase.RecoverableError || playback.phase == PlaybackPhase.TerminalError -> playback.errorMessage ?: stringResource(R.string.playback_unable)
        playback.phase == PlaybackPhase.Stopped -> stringResource(R.string.playback_stopped)
        else -> ""
    }

    // When the timer is inactive this is null, so listOfNotNull below drops it and no separator is
    // added.
    val sleepTimerText = if (sleepTimer.isActive) {
        stringResource(
            R.string.sleep_timer_remaining_format,
            SleepTimerLogic.formatRemaining(sleepTimer.remainingMs)
        )
    } else null

    // Reading the value into a local val lets the blank check and the displayed text use the same
    // value.
    val nowPlayingText: String? = playback.nowPlayingDisplayText

    // The second line shows the current track if available,
    // otherwise the connection status is used as a fallback.
    val secondaryText = if (playback.nowPlayingIsTrack && !nowPlayingText.isNullOrBlank()) {
        // Track text replaces both the status and the sleep-timer text, so an active timer is not
        // visible here while a track is shown.
        nowPlayingText
    } else {
        // A blank status is filtered out before joining. Status plus timer gives "status · timer",
        // status alone gives just the status, and neither gives an empty string.
        listOfNotNull(statusText.takeIf { it.isNotBlank() }, sleepTimerText)
            .joinToString(" · ")
    }

    // The two backgrounds stack. The nearly opaque panel colour is drawn first, then a
    // left-to-right gradient from 30% accent to fully transparent is drawn over it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp)
            .background(theme.panel.copy(alpha = 0.97f))
            .background(
                brush = Brush.horizontalGradient(
                    listOf(theme.accent.copy(alpha = 0.3f), theme.panel.copy(alpha = 0f))
                )
            )
            .semantics { testTag = "mini_player" },
    ) {
        // The whole row is clickable. The IconButtons inside handle their own taps, so pressing
        // Play/Pause or Stop does not also fire onOpenNowPlaying.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onOpenNowPlaying)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Logo
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(theme.glass),
                contentAlignment = Alignment.Center
            ) {
                // takeIf turns an empty or whitespace-only track URI into null, so the request
                // falls through to the station artwork instead of loading a blank address.
                SubcomposeAsyncImage(
                    // Prefer track-specific artwork, fall back to station logo
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(trackArtworkUri?.takeIf { it.isNotBlank() } ?: playback.artworkUri)
                        .crossfade(true)
                        .build(),
                    contentDescription = stringResource(R.string.cd_station_logo, playback.title.orEmpty()),
                    modifier = Modifier.fillMaxSize(),
                    loading = {
                        Icon(imageVector = Icons.Filled.Radio, contentDescription = null)
                    },
                    error = {
                        Icon(imageVector = Icons.Filled.Radio, contentDescription = null)
                    },
                    contentScale = ContentScale.Crop
                )
            }

            // Station info + now-playing text
            Column(modifier = Modifier.weight(1f)) {
                // A missing station title falls back to the app name. The artwork's content
                // description uses an empty title in the same case.
                Text(
                    text = playback.title ?: stringResource(R.string.app_name),
                    color = theme.textMain,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
                // orEmpty guarantees Text always receives a non-null string.
                Text(
                    text = secondaryText.orEmpty(),
                    color = theme.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }

            // Busy indicator
            if (playback.isBusy) {
                // The spinner is shown next to the buttons rather than in place of them, so
                // Play/Pause and Stop stay usable while busy.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = theme.accent,
                    strokeWidth = 2.dp
                )
            }

            // Play / Pause
            IconButton(
                onClick = onPlayPause,
                modifier = Modifier.size(48.dp)
            ) {
                // Buffering and Preparing count as playing, so Pause is shown during those phases.
                // Connecting is not included, so it shows Play unless isPlaying is already true.
                val isPlaying = playback.isPlaying || playback.phase == PlaybackPhase.Buffering || playback.phase == PlaybackPhase.Preparing
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) stringResource(R.string.cd_pause) else stringResource(R.string.cd_play),
                    tint = theme.textMain
                )
            }

            // Stop
            IconButton(
                onClick = onStop,
                modifier = Modifier.size(48.dp)
            ) {
                // Stop is always shown, whatever the phase, and is tinted with the muted text
                // colour rather than the main one used by Play/Pause.
                Icon(
                    imageVector = Icons.Filled.Stop,
                    contentDescription = stringResource(R.string.cd_stop),
                    tint = theme.textMuted
                )
            }
        }
    }
}
