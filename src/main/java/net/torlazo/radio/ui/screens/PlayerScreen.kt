/*
 * Draws the player tab from a `RadioPlayerUiState` snapshot and sends every user action out
 * through its callback parameters. Its only local state is whether the session-tools sheet is
 * open. `PlayerLayoutLogic` turns the available height and font scale into a height mode, then
 * into fixed slot sizes. Each row of the column takes its height from those slots, so rows stay
 * put as the playback text changes. `SlotText` draws the fixed-height text rows, `TransportRow`
 * the play controls, and `SessionTools` the contents of the bottom sheet. With no selected
 * station, the column stops after the empty state and the collections region.
 */
package net.torlazo.radio.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.alarm.WakeAlarmMode
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.SleepTimerLogic
import net.torlazo.radio.ui.PlayerLayoutLogic
import net.torlazo.radio.ui.RadioPlayerUiState
import net.torlazo.radio.ui.components.AudioVisualizerBars
import net.torlazo.radio.ui.components.PlayerCollectionsRegion
import net.torlazo.radio.ui.components.PlayerVolumeControl
import net.torlazo.radio.ui.components.StationArtwork
import net.torlazo.radio.ui.theme.RadioDimens
import net.torlazo.radio.visualizer.VisualizerFrame

/**
 * The Player tab. Its slots come from [PlayerLayoutLogic] for the height on hand, so they keep
 * their size whatever the playback text: header with the session tools and visualizer toggle,
 * artwork, title with favourite and details, metadata, track, status, retry, visualizer,
 * transport, volume and the recents/favourites carousels. With no station selected it shows an
 * empty state that leads to the Stations tab.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    state: RadioPlayerUiState,
    visualizerFrame: VisualizerFrame,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onRetry: () -> Unit,
    onToggleFavorite: (String) -> Unit,
    onStationClick: (String) -> Unit,
    onOpenStationDetail: (String) -> Unit,
    onBrowseStations: () -> Unit,
    onRemoteVolumeFraction: (Float) -> Unit,
    onRemoteVolumeAdjust: (Boolean) -> Unit,
    onSetVisualizerEnabled: (Boolean) -> Unit,
    onVisualizerActive: (Boolean) -> Unit,
    onSleepTimerPreset: (Int) -> Unit,
    onSleepTimerCancel: () -> Unit,
    onOpenWakeAlarmSheet: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = state.stationTheme
    val station = state.selectedStation
    val playback = state.playback
    // Plain `remember` rather than `rememberSaveable`, so the sheet's open flag is lost when the
    // activity is recreated and the sheet comes back closed.
    var showSessionTools by remember { mutableStateOf(false) }

    // `ModalBottomSheet` shows above the screen in its own window, so composing it ahead of the
    // main box does not push the layout down.
    if (showSessionTools) {
        ModalBottomSheet(
            onDismissRequest = { showSessionTools = false },
            modifier = Modifier.semantics { testTag = "session_tools_sheet" },
        ) {
            // The wake-alarm callback first clears `showSessionTools` and only then calls out, so
            // the session sheet is already closing when the wake-alarm sheet opens.
            SessionTools(
                state = state,
                onSleepTimerPreset = onSleepTimerPreset,
                onSleepTimerCancel = onSleepTimerCancel,
                onOpenWakeAlarmSheet = {
                    showSessionTools = false
                    onOpenWakeAlarmSheet()
                },
            )
        }
    }

    // `BoxWithConstraints` is needed because the slot sizes depend on `maxHeight`, which only
    // exists inside its scope.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .semantics { testTag = "player_screen" },
        contentAlignment = Alignment.TopCenter,
    ) {
        // `maxHeight.value` is the height in dp. The font scale goes in too, so the same height
        // with large system text can give a different mode.
        val mode = PlayerLayoutLogic.heightMode(maxHeight.value, LocalDensity.current.fontScale)
        // Slot heights depend only on the height, the mode, the two collection sizes and the
        // visualizer flag, never on the playback text. A new recent or favourite station, or
        // toggling the visualizer, recomputes them; a new track title does not.
        val slots = PlayerLayoutLogic.fixedSlots(
            mode = mode,
            availableHeightDp = maxHeight.value,
            recentCount = state.recentStationsForPlayer.size,
            favoriteCount = state.favoriteStationsForPlayer.size,
            visualizerEnabled = state.visualizerEnabled,
        )
        // `widthIn` comes before `fillMaxSize`, so the column fills the width only up to
        // `playerMaxContentWidth`. On a wide screen it then sits centred by the box's `TopCenter`
        // alignment.
        Column(
            modifier = Modifier
                .widthIn(max = RadioDimens.playerMaxContentWidth)
                .fillMaxSize()
                .padding(horizontal = RadioDimens.spaceLg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(slots.headerHeightDp.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.tab_player),
                    style = MaterialTheme.typography.titleLarge,
                    color = theme.textMain,
                    modifier = Modifier.weight(1f),
                )
                // The toggle sends the negation of the current flag. The icon tint reads the same
                // flag, so it changes only after the caller feeds back a new state.
                IconButton(
                    onClick = { onSetVisualizerEnabled(!state.visualizerEnabled) },
                    modifier = Modifier.semantics { testTag = "visualizer_toggle" },
                ) {
                    Icon(
                        imageVector = Icons.Filled.GraphicEq,
                        contentDescription = stringResource(R.string.cd_visualizer_toggle),
                        tint = if (state.visualizerEnabled) theme.accent else theme.textMuted,
                    )
                }
                IconButton(
                    onClick = { showSessionTools = true },
                    modifier = Modifier.semantics { testTag = "session_tools" },
                ) {
                    // The moon icon is accented when either a sleep timer is running or a wake
                    // alarm is enabled. That way it signals that something inside the sheet is
                    // active.
                    Icon(
                        imageVector = Icons.Filled.Bedtime,
                        contentDescription = stringResource(R.string.cd_session_tools),
                        tint = if (state.sleepTimer.isActive || state.wakeAlarm.enabled) theme.accent else theme.textMuted,
                    )
                }
            }

            // Empty state: `weight(1f)` gives the message all the height the header and
            // collections region leave over. The message is centred in that space.
            if (station == null) {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.player_empty_title), style = MaterialTheme.typography.titleMedium, color = theme.textMain)
                    Text(stringResource(R.string.player_empty_body), color = theme.textMuted, textAlign = TextAlign.Center)
                    TextButton(
                        onClick = onBrowseStations,
                        modifier = Modifier.semantics { testTag = "player_browse_stations" },
                    ) { Text(stringResource(R.string.player_empty_action)) }
                }
                // `currentStationId` is null here because no station is selected. The carousels
                // are still shown, so a recent or favourite station can be picked straight from
                // the empty state.
                PlayerCollectionsRegion(
                    slots = slots,
                    recentStations = state.recentStationsForPlayer,
                    favoriteStations = state.favoriteStationsForPlayer,
                    currentStationId = null,
                    favoriteIds = state.favoriteIds,
                    theme = theme,
                    onStationClick = onStationClick,
                )
                // Ends the `Column` content lambda, so none of the station rows below are composed
                // without a station.
                return@Column
            }

            Spacer(Modifier.height(slots.headerToArtworkGapDp.dp))
            // The playback artwork is used only while playback belongs to this station. For
            // example, if station A is selected while B plays, B's stream artwork is not shown on
            // A and null is passed instead.
            StationArtwork(
                station = station,
                playbackArtworkUri = playback.artworkUri.takeIf { playback.stationId == station.id },
                theme = theme,
                size = slots.artworkSizeDp.dp,
                contentDescriptionName = station.name,
            )
            Spacer(Modifier.height(slots.verticalGapDp.dp))
            Row(
                modifier = Modifier.fillMaxWidth().height(slots.titleSlotHeightDp.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both side buttons use `titleSideReserveDp`. Equal space on each side keeps the
                // weighted title centred on the screen.
                IconButton(
                    onClick = { onOpenStationDetail(station.id) },
                    modifier = Modifier.size(slots.titleSideReserveDp.dp).semantics { testTag = "player_details" },
                ) {
                    Icon(Icons.Outlined.Info, contentDescription = stringResource(R.string.station_details), tint = theme.textMuted)
                }
                Text(
                    text = station.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = theme.textMain,
                    maxLines = PlayerLayoutLogic.TITLE_MAX_LINES,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f).semantics { testTag = "player_title" },
                )
                // Membership in `favoriteIds` decides the icon, its tint and which of the two
                // content descriptions (favourite or unfavourite) is read out.
                val isFavorite = station.id in state.favoriteIds
                IconButton(
                    onClick = { onToggleFavorite(station.id) },
                    modifier = Modifier.size(slots.titleSideReserveDp.dp).semantics { testTag = "player_favorite" },
                ) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = stringResource(
                            if (isFavorite) R.string.cd_unfavorite else R.string.cd_favorite,
                            station.name,
                        ),
                        tint = if (isFavorite) MaterialTheme.colorScheme.tertiary else theme.textMuted,
                    )
                }
            }
            // The metadata row is dropped when its slot height is 0. Null fields are skipped
            // before joining, so country "Slovenia" with no language reads "Slovenia" with no
            // dangling separator.
            if (slots.metadataSlotHeightDp > 0) {
                SlotText(
                    text = listOfNotNull(station.country, station.language).joinToString(" · "),
                    heightDp = slots.metadataSlotHeightDp,
                    color = theme.textMuted,
                    maxLines = PlayerLayoutLogic.METADATA_MAX_LINES,
                )
            }
            // The track text, status, retry button and buffering flag are shown only when playback
            // is of the displayed station. Otherwise their slots get empty content but keep their
            // height, so nothing below them moves.
            val isCurrent = playback.stationId == station.id
            SlotText(
                text = if (isCurrent) playback.nowPlayingDisplayText.orEmpty() else "",
                heightDp = slots.trackSlotHeightDp,
                color = theme.textMain,
                maxLines = PlayerLayoutLogic.TRACK_MAX_LINES,
            )
            // The colour checks the phase even when `isCurrent` is false. In that case the text is
            // empty, so the colour has no visible effect.
            SlotText(
                text = if (isCurrent) playerStatusText(playback) else "",
                heightDp = slots.statusSlotHeightDp,
                color = if (playback.phase == PlaybackPhase.TerminalError) MaterialTheme.colorScheme.error else theme.textMuted,
                maxLines = PlayerLayoutLogic.STATUS_MAX_LINES,
                testTag = "player_status",
            )
            // The box has a fixed height whether or not the retry button is inside it. The button
            // appears only for the current station when `canRetry` is true.
            Box(modifier = Modifier.height(slots.errorActionSlotHeightDp.dp), contentAlignment = Alignment.Center) {
                if (isCurrent && playback.canRetry) {
                    OutlinedButton(
                        onClick = onRetry,
                        modifier = Modifier.semantics { testTag = "player_retry" },
                    ) { Text(stringResource(R.string.action_retry)) }
                }
            }
            // The `DisposableEffect` is keyed on `Unit` and lives inside this `if`. It starts when
            // the visualizer slot first appears and is disposed when the slot goes or the screen
            // leaves composition. A later change of the `onVisualizerActive` lambda does not
            // restart it; the first captured one stays in use.
            if (slots.showVisualizerSlot) {
                Spacer(Modifier.height(slots.visualizerTopGapDp.dp))
                // The engine runs only while the bars are on screen.
                DisposableEffect(Unit) {
                    onVisualizerActive(true)
                    VisualizerActiveDisposable(onVisualizerActive)
                }
                // Bars are told to show buffering only when the current station's playback is
                // busy. This stops another station's buffering from animating here.
                AudioVisualizerBars(
                    frame = visualizerFrame,
                    buffering = isCurrent && playback.isBusy,
                    theme = theme,
                    height = slots.visualizerSlotHeightDp.dp,
                )
            }
            Spacer(Modifier.height(slots.sectionGapDp.dp))
            TransportRow(
                state = state,
                playButtonDp = slots.playButtonDp,
                rowHeightDp = slots.transportRowHeightDp,
                onPlayPause = onPlayPause,
                onStop = onStop,
                onSkipPrevious = onSkipPrevious,
                onSkipNext = onSkipNext,
            )
            Spacer(Modifier.height(slots.sectionGapDp.dp))
            PlayerVolumeControl(
                playback = playback,
                onRemoteVolumeFraction = onRemoteVolumeFraction,
                onRemoteVolumeAdjust = onRemoteVolumeAdjust,
                modifier = Modifier.height(slots.volumeSlotHeightDp.dp),
            )
            // Only the gap depends on `showCollectionsSlot`. `PlayerCollectionsRegion` is always
            // called and receives the slots itself.
            if (slots.showCollectionsSlot) {
                Spacer(Modifier.height(slots.collectionTopGapDp.dp))
            }
            // Highlighting prefers the station actually in playback and falls back to the selected
            // one. For example, if B plays while A is selected, B is marked.
            PlayerCollectionsRegion(
                slots = slots,
                recentStations = state.recentStationsForPlayer,
                favoriteStations = state.favoriteStationsForPlayer,
                currentStationId = playback.stationId ?: state.selectedStationId,
                favoriteIds = state.favoriteIds,
                theme = theme,
                onStationClick = onStationClick,
            )
        }
    }
}

/**
 * A centred, single-style text row of exact height. Long text is cut with an ellipsis at
 * `maxLines` instead of growing the row.
 */
@Composable
private fun SlotText(
    text: String,
    heightDp: Int,
    color: androidx.compose.ui.graphics.Color,
    maxLines: Int,
    testTag: String? = null,
) {
    // `then` adds the test-tag semantics only when a tag was given. A null tag leaves the modifier
    // unchanged.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .then(if (testTag != null) Modifier.semantics { this.testTag = testTag } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = color,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Play/pause, stop, and previous/next in one fixed-height row spaced evenly. The play button's
 * size comes from the layout slots.
 */
@Composable
private fun TransportRow(
    state: RadioPlayerUiState,
    playButtonDp: Int,
    rowHeightDp: Int,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
) {
    val theme = state.stationTheme
    val playback = state.playback
    // Buffering and preparing count as playing, as in the mini player, so a tap pauses them.
    val isPlaying = playback.isPlaying ||
        playback.phase == PlaybackPhase.Buffering ||
        playback.phase == PlaybackPhase.Preparing
    Row(
        modifier = Modifier.fillMaxWidth().height(rowHeightDp.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Previous and next share one enable rule, `state.canSkipStations`, so both grey out
        // together.
        IconButton(
            onClick = onSkipPrevious,
            enabled = state.canSkipStations,
            modifier = Modifier.semantics { testTag = "player_previous" },
        ) {
            Icon(Icons.Filled.SkipPrevious, contentDescription = stringResource(R.string.cd_previous))
        }
        // The play button uses the station theme: accent fill with page-coloured icon. The icon is
        // half the button size by integer division, for example 72 dp → 36 dp and 73 dp → 36 dp.
        FilledIconButton(
            onClick = onPlayPause,
            modifier = Modifier.size(playButtonDp.dp).semantics { testTag = "player_play_pause" },
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = theme.accent, contentColor = theme.page),
        ) {
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = stringResource(if (isPlaying) R.string.cd_pause else R.string.cd_play),
                modifier = Modifier.size((playButtonDp / 2).dp),
            )
        }
        // Stop is enabled by the same `showMiniPlayer` flag that governs the mini player, not by
        // the phase.
        IconButton(
            onClick = onStop,
            enabled = playback.showMiniPlayer,
            modifier = Modifier.semantics { testTag = "player_stop" },
        ) {
            Icon(Icons.Filled.Stop, contentDescription = stringResource(R.string.cd_stop))
        }
        IconButton(
            onClick = onSkipNext,
            enabled = state.canSkipStations,
            modifier = Modifier.semantics { testTag = "player_next" },
        ) {
            Icon(Icons.Filled.SkipNext, contentDescription = stringResource(R.string.cd_next))
        }
    }
}

/**
 * The session tools: sleep-timer presets (Off cancels a running timer) and the wake-alarm entry
 * with a one-line summary of the stored alarm.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SessionTools(
    state: RadioPlayerUiState,
    onSleepTimerPreset: (Int) -> Unit,
    onSleepTimerCancel: () -> Unit,
    onOpenWakeAlarmSheet: () -> Unit,
) {
    val sleep = state.sleepTimer
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.session_tools_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.session_tools_sleep_label), style = MaterialTheme.typography.titleSmall)
        // The remaining time shows only while a timer runs. `SleepTimerLogic.formatRemaining`
        // turns `remainingMs` into the text that fills the format string.
        if (sleep.isActive) {
            Text(
                text = stringResource(R.string.sleep_timer_remaining_format, SleepTimerLogic.formatRemaining(sleep.remainingMs)),
                modifier = Modifier.semantics { testTag = "sleep_timer_remaining" },
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "Off" counts as selected whenever no timer runs. Tapping it always calls
            // `onSleepTimerCancel`, even if nothing is running.
            FilterChip(
                selected = !sleep.isActive,
                onClick = onSleepTimerCancel,
                label = { Text(stringResource(R.string.sleep_timer_off)) },
                modifier = Modifier.semantics { testTag = "sleep_timer_off" },
            )
            // A preset chip is selected only when a timer runs and its stored preset equals that
            // chip's minutes. Each chip gets its own tag, for example `sleep_timer_30` for 30
            // minutes.
            SleepTimerLogic.PRESET_MINUTES.forEach { minutes ->
                FilterChip(
                    selected = sleep.isActive && sleep.selectedPresetMinutes == minutes,
                    onClick = { onSleepTimerPreset(minutes) },
                    label = { Text(stringResource(R.string.sleep_timer_preset_format, minutes)) },
                    modifier = Modifier.semantics { testTag = "sleep_timer_$minutes" },
                )
            }
        }
        val alarm = state.wakeAlarm
        // The order of the checks matters. A disabled alarm reads "off" whatever the permission. A
        // denied exact-alarm permission hides the mode. Any mode other than `Relative` falls to
        // the weekly summary.
        val summary = stringResource(
            when {
                !alarm.enabled -> R.string.wake_alarm_summary_off
                state.exactAlarmPermission == ExactAlarmPermissionState.Denied -> R.string.wake_alarm_summary_permission_blocked
                alarm.mode == WakeAlarmMode.Relative -> R.string.wake_alarm_summary_relative
                else -> R.string.wake_alarm_summary_weekly
            },
        )
        // The whole row is the click target. In `PlayerScreen`, its callback closes this sheet
        // before opening the wake-alarm sheet.
        ListItem(
            headlineContent = { Text(stringResource(R.string.wake_alarm_configure)) },
            supportingContent = { Text(summary) },
            leadingContent = { Icon(Icons.Filled.Alarm, contentDescription = null) },
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenWakeAlarmSheet)
                .semantics { testTag = "wake_alarm_entry" },
        )
    }
}
