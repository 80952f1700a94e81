/*
 * Shows the TV list of recently heard tracks, an entry button that opens it, and a confirm dialog
 * for clearing the history. TvRecentTracksScreen reads the track list, asks stationExists for each
 * row, and draws TvTrackHistoryRow for each one. It passes play and clear actions back to the
 * caller through its lambdas. A remembered confirmClear flag is the only state between the list's
 * clear item and the dialog: the item sets it, and both dialog buttons reset it. Focus goes to the
 * first row when tracks appear, and to Cancel when the dialog opens.
 */
package net.torlazo.radio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RecentlyPlayedTrack

/**
 * TV "Recently played tracks" screen.
 *
 * Each row shows a heard track and can play its source station while that
 * station still exists; otherwise the row stays but only takes focus. Clearing
 * the history is confirmed in a dialog. Focus lands on the first row on open.
 */
@Composable
fun TvRecentTracksScreen(
    tracks: List<RecentlyPlayedTrack>,
    stationExists: (stationUuid: String) -> Boolean,
    onPlayStation: (stationUuid: String) -> Unit,
    onClearHistory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When true, the dialog overlay is drawn. It is remembered across recompositions and reset
    // only by the dialog's two callbacks.
    var confirmClear by remember { mutableStateOf(false) }
    val firstRowFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()

    // Focus the first row when the screen opens with tracks.
    val reopenKey = tracks.isEmpty()
    // Keyed on emptiness, not on the list, so the effect runs again only when the list changes
    // between empty and non-empty, not when tracks are added or removed. runCatching swallows a
    // failed request, such as when the requester is not yet attached to a composed row.
    LaunchedEffect(reopenKey) {
        if (tracks.isNotEmpty()) runCatching { firstRowFocus.requestFocus() }
    }

    // Box stacks its children in order, so the dialog drawn after the Column covers the list.
    Box(modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TvSectionHeader(
                text = stringResource(R.string.recently_played_tracks_title),
                accent = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
            )

            if (tracks.isEmpty()) {
                TvEmptyState(
                    stringResource(R.string.recently_played_tracks_empty),
                )
                // Column is inline, so this return leaves TvRecentTracksScreen itself. Nothing
                // after it, including the confirmClear check below, is composed while the list is
                // empty.
                return
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = tvFocusSafe),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Item keys must be unique within a LazyColumn, so track ids must not repeat and
                // must not equal the "clear" key used below. stationExists is called again each
                // time a row is composed.
                items(tracks, key = { it.id }) { track ->
                    val playable = stationExists(track.stationId)
                    // Only the row whose id matches the first track's id gets firstRowFocus. With
                    // unique ids, exactly one row carries the requester that the launch effect
                    // targets.
                    TvTrackHistoryRow(
                        track = track,
                        playable = playable,
                        onPlayStation = { onPlayStation(track.stationId) },
                        modifier = if (track.id == tracks.first().id) Modifier.focusRequester(firstRowFocus) else Modifier,
                    )
                }
                item(key = "clear") {
                    Text(
                        text = stringResource(R.string.recently_played_tracks_clear),
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .tvSelectable(MaterialTheme.colorScheme.error, shape = TvShapes.pill) {
                                // Selecting this item only opens the confirm dialog. The history
                                // is cleared later, through onConfirm.
                                confirmClear = true
                            }
                            .tvPanel(shape = TvShapes.pill)
                            .padding(horizontal = 22.dp, vertical = 12.dp)
                            .semantics { testTag = "clear_recent_tracks" },
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        if (confirmClear) {
            // onConfirm closes the dialog before calling onClearHistory. The emptied list then
            // shows the empty state.
            TvClearHistoryConfirm(
                onConfirm = {
                    confirmClear = false
                    onClearHistory()
                },
                onCancel = { confirmClear = false },
            )
        }
    }
}

/**
 * Entry-point button showing the recent-tracks title and, when positive, the
 * number of entries.
 */
@Composable
fun TvRecentTracksEntry(
    count: Int,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // For example, count 3 gives the title followed by "  (3)". A count of 0 or below gives the
    // title alone. The same label is also used as the content description.
    val label = stringResource(R.string.recently_played_tracks_title) +
        if (count > 0) "  ($count)" else ""
    Text(
        text = label,
        modifier = modifier
            .padding(start = 8.dp, top = 4.dp, bottom = 8.dp)
            .tvSelectable(MaterialTheme.colorScheme.primary, shape = TvShapes.pill, onClick = onOpen)
            .tvPanel(shape = TvShapes.pill)
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .semantics { contentDescription = label },
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Draws one history row with the title, the artist and station on a second line, and the play time
 * on the right. It also builds a spoken description from the same values. A playable row selects
 * through onPlayStation; any other row can only take focus.
 */
@Composable
internal fun TvTrackHistoryRow(
    track: RecentlyPlayedTrack,
    playable: Boolean,
    onPlayStation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Formats epoch milliseconds as a short, time-only string in the default locale and time zone,
    // so entries from different days show no date. It is recomputed only when playedAtMs changes.
    val timeText = remember(track.playedAtMs) {
        DateFormat
            .getTimeInstance(DateFormat.SHORT)
            .format(Date(track.playedAtMs))
    }
    // A blank artist counts as missing. This choice picks the description string below and decides
    // whether the subtitle includes an artist.
    val artist = track.artist?.takeIf { it.isNotBlank() }
    // buildString is inline, so the stringResource calls inside it run in this composable's scope.
    val rowDescription = buildString {
        if (artist != null) {
            append(
                stringResource(
                    R.string.recently_played_tracks_cd,
                    track.title,
                    artist,
                    track.stationName,
                    timeText,
                ),
            )
        } else {
            // The no-artist form takes three arguments instead of four, so the two strings'
            // placeholders must match these argument lists.
            append(
                stringResource(
                    R.string.recently_played_tracks_cd_no_artist,
                    track.title,
                    track.stationName,
                    timeText,
                ),
            )
        }
        // The spoken description always ends with ". " and a phrase saying whether the station can
        // be played or is gone.
        append(
            if (playable) {
                ". " + stringResource(R.string.recently_played_tracks_play_station)
            } else {
                ". " + stringResource(R.string.recently_played_tracks_station_gone)
            },
        )
    }

    // A non-playable row stays focusable so it can be read; the description
    // says that its station is gone.
    val rowModifier = modifier
        .fillMaxWidth()
        .let { m ->
            if (playable) {
                // Only this branch attaches a click handler, so onPlayStation can fire only while
                // stationExists returned true for this row.
                m.tvSelectable(MaterialTheme.colorScheme.primary, shape = TvShapes.panel, onClick = onPlayStation)
            } else {
                // With focusable alone, the D-pad can still stop on the row so its description is
                // read, but selecting it does nothing.
                m.focusable()
            }
        }
        .tvPanel(shape = TvShapes.panel)
        .padding(horizontal = 20.dp, vertical = 14.dp)
        .semantics { contentDescription = rowDescription }

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The column takes the room the time text leaves on the right; longer titles are cut with
        // an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                text = track.title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, artist "A" and station "S" give "A  ·  S". With no artist,
            // listOfNotNull drops it and only the station is shown.
            Text(
                text = listOfNotNull(artist, track.stationName).joinToString("  ·  "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = timeText,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Full-screen confirm dialog drawn over the list. It holds no state of its own; closing it is up
 * to the caller's callbacks, which reset confirmClear.
 */
@Composable
private fun TvClearHistoryConfirm(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The dialog leaves composition when it closes, so this requester and the effect below are new
    // each time it opens. Cancel is focused on every opening.
    val cancelFocus = remember { FocusRequester() }
    // Default focus on the safe (non-destructive) action, and honour Back as
    // Cancel while the dialog is open.
    LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    // This handler is registered only while the dialog is composed. Back then closes the dialog
    // and does not leave the screen.
    BackHandler(enabled = true) { onCancel() }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .background(MaterialTheme.colorScheme.surface, TvShapes.panel)
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), TvShapes.panel)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.recently_played_tracks_clear_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                text = stringResource(R.string.recently_played_tracks_clear_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel comes first in the row and holds the requester that receives the initial
                // focus.
                ConfirmButton(
                    text = stringResource(R.string.recently_played_tracks_cancel),
                    onSelect = onCancel,
                    focusRequester = cancelFocus,
                )
                // No requester, so the destructive action never receives focus by default and must
                // be moved to.
                ConfirmButton(
                    text = stringResource(R.string.recently_played_tracks_clear_confirm),
                    onSelect = onConfirm,
                    focusRequester = null,
                )
            }
        }
    }
}

/**
 * A pill-shaped selectable text button. When given, the optional focusRequester goes at the front
 * of the modifier chain; when null, then(Modifier) adds nothing.
 */
@Composable
private fun ConfirmButton(
    text: String,
    onSelect: () -> Unit,
    focusRequester: FocusRequester?,
) {
    Text(
        text = text,
        modifier = Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .tvSelectable(MaterialTheme.colorScheme.primary, shape = TvShapes.pill, onClick = onSelect)
            .tvPanel(shape = TvShapes.pill)
            .padding(horizontal = 22.dp, vertical = 12.dp)
            .semantics { contentDescription = text },
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
