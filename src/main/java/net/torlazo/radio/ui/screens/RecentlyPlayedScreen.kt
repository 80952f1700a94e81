/*
 * Renders the recently played tab: a title, then a lazy list whose first item is always the track
 * history section and whose remaining items are either an empty-state prompt or a header followed
 * by one row per recent station. Data and actions come from the caller through parameters and
 * callbacks. The screen keeps only two pieces of its own state: a set of known station ids and a
 * flag that opens the clear-stations confirmation dialog. Clearing stations takes two steps: the
 * header button only raises the flag, and only the dialog's confirm button calls
 * onClearRecentStations.
 */
package net.torlazo.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.ui.components.RecentlyPlayedTracksSection
import net.torlazo.radio.ui.theme.RadioTextMuted
import net.torlazo.radio.ui.theme.RadioDimens

/**
 * selectedStationId and playbackStationId are compared with each row separately, so a row can be
 * selected without playing, or playing without being selected. A null id matches no row. With the
 * defaults, the track section gets an empty list, both clear actions do nothing, and every artwork
 * lookup returns null.
 */
@Composable
fun RecentlyPlayedScreen(
    stations: List<RadioStation>,
    favoriteIds: Set<String>,
    selectedStationId: String?,
    playbackStationId: String?,
    onStationClick: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onBrowseStations: () -> Unit,
    onOpenStationDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
    recentTracks: List<RecentlyPlayedTrack> = emptyList(),
    onClearTrackHistory: () -> Unit = {},
    onClearRecentStations: () -> Unit = {},
    cachedTrackArtworkUriFor: (RecentlyPlayedTrack) -> String? = { null }
) {
    // Rebuilt only when the stations key changes, so recompositions do not remake the set. It
    // gives the track section a constant-time check of whether a track's station is still in the
    // current list. For example, a track whose station id is absent from stations makes
    // stationExists return false.
    val knownStationIds = remember(stations) { stations.mapTo(hashSetOf()) { it.id } }
    // Held with remember rather than rememberSaveable, so an open dialog closes if the composition
    // is recreated, such as on a configuration change.
    var confirmClearStations by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .semantics { testTag = "recently_played_screen" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.tab_recently_played),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = MaterialTheme.typography.titleLarge
        )
        // The bottom padding adds RadioDimens.scrollBottomInset to the usual 8dp, so the last row
        // can scroll past that inset.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 12.dp,
                top = 8.dp,
                end = 12.dp,
                bottom = 8.dp + RadioDimens.scrollBottomInset
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The fixed key keeps the track section as a stable first item in both branches below,
            // so it still shows when stations is empty.
            item(key = "recently_played_tracks_section") {
                RecentlyPlayedTracksSection(
                    tracks = recentTracks,
                    stationExists = { it in knownStationIds },
                    onPlayStation = onStationClick,
                    onClearHistory = onClearTrackHistory,
                    cachedArtworkUriFor = cachedTrackArtworkUriFor
                )
            }

            // Only the station list decides this branch; the track section above may still hold
            // tracks.
            if (stations.isEmpty()) {
                item(key = "recently_played_stations_empty") {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(id = R.string.recently_played_empty),
                            color = RadioTextMuted
                        )
                        TextButton(onClick = onBrowseStations) {
                            Icon(Icons.Default.RadioButtonChecked, contentDescription = null)
                            // Horizontal padding on an empty Spacer gives it 4dp on each side, an
                            // 8dp gap between the icon and the label.
                            androidx.compose.foundation.layout.Spacer(
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                            Text(stringResource(id = R.string.start_listening))
                        }
                    }
                }
            } else {
                item(key = "recent_stations_header") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.recent_stations_title),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // Only opens the confirmation dialog; nothing is cleared until the user
                        // confirms.
                        TextButton(
                            onClick = { confirmClearStations = true },
                            modifier = Modifier.semantics { testTag = "clear_recent_stations" }
                        ) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = null)
                            // 3dp on each side gives a 6dp gap between the icon and the label.
                            androidx.compose.foundation.layout.Spacer(
                                modifier = Modifier.padding(horizontal = 3.dp)
                            )
                            Text(stringResource(R.string.recent_stations_clear))
                        }
                    }
                }

                // Station ids serve as item keys, so they must be unique within the list and must
                // not equal the fixed string keys used above. LazyColumn rejects duplicate keys at
                // runtime.
                items(stations, key = { it.id }) { station ->
                    RadioStationRow(
                        station = station,
                        isFavorite = station.id in favoriteIds,
                        isSelected = station.id == selectedStationId,
                        isPlaying = station.id == playbackStationId,
                        onClick = { onStationClick(station.id) },
                        onToggleFavorite = { onToggleFavorite(station.id) },
                        onOpenDetail = { onOpenStationDetail(station.id) }
                    )
                }
            }
        }
    }

    // Placed outside the Column, so the dialog shows whenever the flag is set. Dismissing it or
    // pressing cancel only lowers the flag. Confirm lowers the flag before calling
    // onClearRecentStations, so the dialog closes even if the callback recomposes the screen.
    if (confirmClearStations) {
        AlertDialog(
            onDismissRequest = { confirmClearStations = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmClearStations = false
                        onClearRecentStations()
                    }
                ) {
                    Text(stringResource(R.string.recent_stations_clear))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearStations = false }) {
                    Text(stringResource(R.string.recently_played_tracks_cancel))
                }
            },
            title = { Text(stringResource(R.string.recent_stations_clear_title)) },
            text = { Text(stringResource(R.string.recent_stations_clear_body)) }
        )
    }
}
