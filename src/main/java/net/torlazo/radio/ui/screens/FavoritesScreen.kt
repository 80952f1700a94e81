/*
 * Renders the favorites tab as a titled column that shows either an empty-state prompt or a
 * scrolling list of station rows. All state arrives as parameters and every user action goes back
 * up through the callbacks, so the screen keeps no state of its own. Each row is drawn by
 * FavoritesItem, which gets the same id values and callbacks unchanged. The stations list is shown
 * exactly as given, with no filtering against favoriteIds here.
 */
package net.torlazo.radio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.theme.RadioDimens
import net.torlazo.radio.ui.theme.RadioTextMuted

/**
 * Ids are plain strings compared with RadioStation.id, and the nullable selection and playback ids
 * are passed on as they are, so each row decides how a null is shown.
 */
@Composable
fun FavoritesScreen(
    stations: List<RadioStation>,
    favoriteIds: Set<String>,
    selectedStationId: String?,
    playbackStationId: String?,
    onStationClick: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onBrowseStations: () -> Unit,
    onOpenStationDetail: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .semantics { testTag = "favorites_screen" },
    ) {
        Text(
            text = stringResource(R.string.tab_favorites),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        )

        // Only the stations list is checked, so a non-empty favoriteIds paired with an empty
        // stations list still shows the empty state.
        if (stations.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    modifier = Modifier.padding(horizontal = 32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.favorites_empty),
                        color = RadioTextMuted,
                    )
                    Text(
                        text = stringResource(R.string.favorites_empty_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = RadioTextMuted,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // The button reuses the player's empty-state action label and leaves
                    // navigation to the caller.
                    TextButton(onClick = onBrowseStations) {
                        Text(stringResource(R.string.player_empty_action))
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = 8.dp,
                    end = 12.dp,
                    bottom = 8.dp + RadioDimens.scrollBottomInset,
                ),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by id ties each row's state to its station when the list reorders, and
                // LazyColumn throws if two stations share an id.
                items(stations, key = { it.id }) { station ->
                    FavoritesItem(
                        station = station,
                        favoriteIds = favoriteIds,
                        selectedStationId = selectedStationId,
                        playbackStationId = playbackStationId,
                        onStationClick = onStationClick,
                        onToggleFavorite = onToggleFavorite,
                        onOpenStationDetail = onOpenStationDetail,
                    )
                }
            }
        }
    }
}
