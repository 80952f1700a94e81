/*
 * Renders a player volume row that works in one of two modes, chosen by whether playback is a
 * remote Cast session. In Cast mode the row keeps no state of its own: it shows the fraction and
 * mute flag from PlaybackUiState and passes slider drags and step presses to the caller's
 * callbacks. In local mode it holds its own fraction and supported state, reads and writes the
 * music stream through AudioManager, and watches system settings so that hardware keys or other
 * apps move the slider too. Any exception from those audio calls sets supported to false, and from
 * then on a hint replaces the slider for as long as the composable stays composed.
 */
package net.torlazo.radio.ui.components

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import net.torlazo.radio.R
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.ui.theme.RadioAccentAmber
import net.torlazo.radio.ui.theme.RadioDimens
import net.torlazo.radio.ui.theme.RadioTextMuted

/**
 * Volume control for the full player: system stream volume for local playback,
 * Cast volume fraction for remote Cast sessions.
 */
@Composable
fun PlayerVolumeControl(
    playback: PlaybackUiState,
    onRemoteVolumeFraction: (Float) -> Unit,
    onRemoteVolumeAdjust: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The check runs again on every recomposition, so switching to or from Cast swaps the child;
    // when SystemVolumeControl leaves composition, its settings observer is unregistered.
    if (playback.isRemoteCast) {
        RemoteCastVolumeControl(
            playback = playback,
            onRemoteVolumeFraction = onRemoteVolumeFraction,
            onRemoteVolumeAdjust = onRemoteVolumeAdjust,
            modifier = modifier,
        )
    } else {
        SystemVolumeControl(modifier = modifier)
    }
}

@Composable
private fun RemoteCastVolumeControl(
    playback: PlaybackUiState,
    onRemoteVolumeFraction: (Float) -> Unit,
    onRemoteVolumeAdjust: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val available = playback.remoteVolumeFraction != null
    // Copying the property into a local val lets the later null check smart-cast it to Float for
    // the Slider.
    val fraction = playback.remoteVolumeFraction
    val sliderLabel = stringResource(R.string.cd_cast_volume)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { testTag = "cast_volume" },
        horizontalArrangement = Arrangement.spacedBy(RadioDimens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The step buttons are disabled while the remote volume is unknown; the callback receives
        // false for down and true for up.
        IconButton(
            onClick = { onRemoteVolumeAdjust(false) },
            enabled = available,
            modifier = Modifier.size(RadioDimens.touchTarget),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeDown,
                contentDescription = stringResource(R.string.cd_volume_down),
                tint = RadioTextMuted,
                modifier = Modifier.size(24.dp),
            )
        }
        if (available && fraction != null) {
            // When muted, the thumb sits at 0 whatever the stored fraction is. There is no local
            // state, so the thumb only moves once the caller feeds back an updated playback.
            Slider(
                value = if (playback.remoteMuted) 0f else fraction,
                onValueChange = onRemoteVolumeFraction,
                modifier = Modifier
                    .weight(1f)
                    .height(RadioDimens.touchTarget)
                    .semantics(mergeDescendants = false) { contentDescription = sliderLabel },
                colors = SliderDefaults.colors(
                    thumbColor = RadioAccentAmber,
                    activeTrackColor = RadioAccentAmber,
                    inactiveTrackColor = RadioTextMuted.copy(alpha = 0.35f),
                ),
            )
        } else {
            // Shown in place of the slider whenever the remote fraction is null.
            Text(
                text = stringResource(R.string.volume_cast_remote_hint),
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp)
                    .semantics(mergeDescendants = false) { testTag = "cast_volume_hint" },
                style = MaterialTheme.typography.bodySmall,
                color = RadioTextMuted,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
        IconButton(
            onClick = { onRemoteVolumeAdjust(true) },
            enabled = available,
            modifier = Modifier.size(RadioDimens.touchTarget),
        ) {
            Icon(
                imageVector = Icons.Default.VolumeUp,
                contentDescription = stringResource(R.string.cd_volume_up),
                tint = RadioTextMuted,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/**
 * Compact horizontal system volume slider with observation of external changes (hardware buttons,
 * other apps). Built on [AudioManager.STREAM_MUSIC] and [Settings.System] content observer so we
 * stay in sync without polling.
 *
 * Falls back to a hint if the device rejects volume changes.
 */
@Composable
fun SystemVolumeControl(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember has no key, so the service is looked up once per composition instance.
    val audioManager = remember {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Read synchronously on first composition; if AudioManager throws, this starts at 0.5.
    var fraction by remember { mutableFloatStateOf(readVolumeFraction(audioManager)) }
    // Nothing in this file sets this back to true, so once the hint appears it stays.
    var supported by remember { mutableStateOf(true) }

    // The key is the remembered manager, so the observer is registered once on entry and removed
    // once on exit.
    DisposableEffect(audioManager) {
        val resolver = context.contentResolver
        // Callbacks are posted to the main looper, so the Compose state is written on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        // Any change under Settings.System fires this, not just volume changes; each one only
        // re-reads the current level, so extra calls do no harm.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                fraction = readVolumeFraction(audioManager)
            }
        }
        try {
            // Passing true also delivers changes to descendant URIs of the settings table.
            resolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        } catch (_: Throwable) {
            // Only the slider is replaced by the hint here; the step buttons stay and keep
            // working.
            supported = false
        }
        onDispose {
            try {
                // Errors here are swallowed so that disposal itself can never throw.
                resolver.unregisterContentObserver(observer)
            } catch (_: Throwable) {
                // ignore
            }
        }
    }

    val sliderLabel = stringResource(R.string.cd_system_volume)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) { testTag = "system_volume" },
        horizontalArrangement = Arrangement.spacedBy(RadioDimens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = {
                if (adjustVolume(audioManager, direction = -1)) {
                    fraction = readVolumeFraction(audioManager)
                } else {
                    supported = false
                }
            },
            modifier = Modifier.size(RadioDimens.touchTarget),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeDown,
                contentDescription = stringResource(R.string.cd_volume_down),
                tint = RadioTextMuted,
                modifier = Modifier.size(24.dp),
            )
        }
        if (supported) {
            Slider(
                value = fraction,
                onValueChange = { newValue ->
                    if (setVolumeFraction(audioManager, newValue)) {
                        // The raw slider value is stored, not the integer level, so the thumb
                        // follows the finger smoothly. A later observer callback may snap it: with
                        // max 15, a drag to 0.5 sets level 7 and a re-read gives about 0.467.
                        fraction = newValue
                    } else {
                        supported = false
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(RadioDimens.touchTarget)
                    .semantics(mergeDescendants = false) { contentDescription = sliderLabel },
                colors = SliderDefaults.colors(
                    thumbColor = RadioAccentAmber,
                    activeTrackColor = RadioAccentAmber,
                    inactiveTrackColor = RadioTextMuted.copy(alpha = 0.35f),
                ),
            )
        } else {
            // Unlike the Cast hint, this text has no line limit or ellipsis.
            Text(
                text = stringResource(R.string.volume_system_only_hint),
                style = MaterialTheme.typography.bodySmall,
                color = RadioTextMuted,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
            )
        }
        IconButton(
            onClick = {
                if (adjustVolume(audioManager, direction = +1)) {
                    fraction = readVolumeFraction(audioManager)
                } else {
                    supported = false
                }
            },
            modifier = Modifier.size(RadioDimens.touchTarget),
        ) {
            Icon(
                imageVector = Icons.Default.VolumeUp,
                contentDescription = stringResource(R.string.cd_volume_up),
                tint = RadioTextMuted,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

private fun readVolumeFraction(audioManager: AudioManager): Float = try {
    // coerceAtLeast(1) prevents division by zero if max reports 0, and clamping the current level
    // keeps the result in 0..1; for example, max 15 with a level of 9 gives 0.6.
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).coerceIn(0, max)
    current.toFloat() / max.toFloat()
} catch (_: Throwable) {
    // Any failure falls back to the midpoint instead of propagating.
    0.5f
}

private fun setVolumeFraction(audioManager: AudioManager, fraction: Float): Boolean = try {
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    // toInt truncates, so only a fraction of exactly 1.0 reaches max; with max 15, a fraction of
    // 0.99 gives 14.85, which becomes level 14. Flag 0 shows no system UI.
    val target = (fraction.coerceIn(0f, 1f) * max).toInt().coerceIn(0, max)
    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
    true
} catch (_: Throwable) {
    false
}

/**
 * The result reports only that no exception was thrown, not that the level changed; at the top or
 * bottom of the range it still returns true.
 */
private fun adjustVolume(audioManager: AudioManager, direction: Int): Boolean = try {
    audioManager.adjustStreamVolume(
        AudioManager.STREAM_MUSIC,
        direction,
        0,
    )
    true
} catch (_: Throwable) {
    false
}
