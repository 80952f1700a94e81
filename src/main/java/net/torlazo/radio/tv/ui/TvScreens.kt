/*
 * Builds the Android TV browse screens in Jetpack Compose: a station grid, a home screen made of
 * rows, and a horizontal strip of browse tiles. The home screen picks one of two layouts for each
 * row. A row with tiles gets a tile strip, and any other row gets a station card row. Each
 * scrolling container uses focusRestorer with a FocusRequester attached to its first item, so
 * D-pad focus has a landing target when it comes back into the container. Callers may pass their
 * own requester so they can move focus to the first cell from outside. Otherwise a remembered
 * requester is used. Station cards in both the grid and the home rows get their subtitles from
 * stationSubtitle.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvBrowseTile
import net.torlazo.radio.tv.TvDestination
import net.torlazo.radio.tv.TvHomeRow
import net.torlazo.radio.ui.RadioPlayerUiState

/**
 * Smallest card width used to work out the grid's column count. For example, 700.dp / 230.dp =
 * 3.04, which gives 3 columns. 400.dp gives 1.7, which truncates to 1 and is then raised to 2.
 */
private val MIN_GRID_CARD = 230.dp

/** Subtitle line for a station card (country + category), or null. */
internal fun stationSubtitle(station: RadioStation): String? {
    // A country name wins over the country code. Blank values count as missing, so a country of "
    // " falls back to the trimmed code.
    val country = station.country?.trim()?.takeIf(String::isNotEmpty)
        ?: station.countryCode?.trim()?.takeIf(String::isNotEmpty)
    val category = station.category?.trim()?.takeIf(String::isNotEmpty)
    // Empty parts were already dropped, so the joined text is empty only when both parts are null,
    // and then null is returned. For example, "France" with category "Jazz" gives "France · Jazz",
    // and "FR" with no category gives "FR".
    return listOfNotNull(country, category).joinToString(" · ").takeIf { it.isNotBlank() }
}

/**
 * Shared screen heading with the primary accent and an 8.dp gap below it, used by the grid and by
 * the empty or loading home layout.
 */
@Composable
private fun ScreenTitle(text: String) {
    TvSectionHeader(
        text = text,
        accent = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

/**
 * Scrollable station grid with 2–3 columns sized to the available width. Focus is grouped inside
 * the grid and falls back to [firstCell] (or the first card) on re-entry. Shows [emptyText] when
 * there are no stations.
 */
@Composable
fun TvStationGrid(
    title: String,
    stations: List<RadioStation>,
    currentStationId: String?,
    isPlaying: Boolean,
    onStationSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    emptyText: String? = null,
    emptyActionLabel: String? = null,
    onEmptyAction: (() -> Unit)? = null,
    firstCell: FocusRequester? = null,
) {
    // Keeps the grid's scroll position across recompositions.
    val gridState = rememberLazyGridState()
    // Always remembered, but used only when the caller passes no firstCell.
    val fallbackFocus = remember { FocusRequester() }
    val first = firstCell ?: fallbackFocus
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle(title)
        // An empty list with a null emptyText skips this branch, so it draws an empty grid under
        // the title.
        if (stations.isEmpty() && emptyText != null) {
            TvEmptyState(emptyText, actionLabel = emptyActionLabel, onAction = onEmptyAction)
        } else {
            // Supplies maxWidth, so the column count follows the space actually given to the grid
            // and not the screen width.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Never fewer than 2 columns, never more than 3.
                val columns = (maxWidth / MIN_GRID_CARD).toInt().coerceIn(2, 3)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.fillMaxSize().focusGroup().focusRestorer(first),
                    state = gridState,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = tvFocusSafe),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Keys are station ids, which lets animateItem and focus follow a card when
                    // the list reorders. Lazy layouts reject duplicate keys, so the ids must be
                    // unique.
                    items(stations, key = { it.id }) { station ->
                        val active = station.id == currentStationId
                        // Only the card for currentStationId is marked current and can show
                        // playing. The card whose station equals stations.first() gets the focus
                        // requester that focusRestorer falls back to.
                        TvStationCard(
                            station = station,
                            subtitle = stationSubtitle(station),
                            isCurrent = active,
                            isPlaying = active && isPlaying,
                            onSelect = { onStationSelect(station.id) },
                            modifier = Modifier
                                .animateItem()
                                .let { if (station == stations.first()) it.focusRequester(first) else it },
                        )
                    }
                }
            }
        }
    }
}

/**
 * TV home: a vertical list of rows (station shelves or browse tiles). `firstRowFocus` is the
 * fallback focus target of the first row. Shows a loading or empty state when there are no rows.
 */
@Composable
fun TvHomeScreen(
    rows: List<TvHomeRow>,
    state: RadioPlayerUiState,
    onStationSelect: (String) -> Unit,
    onOpenDestination: (TvDestination) -> Unit,
    modifier: Modifier = Modifier,
    firstRowFocus: FocusRequester? = null,
) {
    // With no rows, the screen skips the list entirely and returns early after drawing a status
    // layout.
    if (rows.isEmpty()) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ScreenTitle(stringResource(R.string.app_name))
            // Only the Loading status shows the spinner. Every other status shows the empty
            // message.
            if (state.status == CatalogStatus.Loading) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(16.dp))
                Text(
                    stringResource(R.string.tv_loading),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                TvEmptyState(stringResource(R.string.tv_home_empty))
            }
        }
        return
    }

    // Keeps the vertical scroll position of the home list across recompositions.
    val listState = rememberLazyListState()
    // The caller's requester is used first, so a caller that passes firstRowFocus can request
    // focus on the first row directly.
    val firstRowCell = firstRowFocus ?: remember { FocusRequester() }
    LazyColumn(
        // Re-entry restores the last-focused card, falling back to the first row.
        modifier = modifier.fillMaxSize().focusRestorer(firstRowCell),
        state = listState,
        contentPadding = PaddingValues(top = tvFocusSafe, bottom = tvFocusSafe),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Rows are keyed by id. The first row is identified by comparing ids, so it gets
        // firstRowCell even when its contents change.
        items(rows, key = { it.id }) { row ->
            val shelfTitle = titleForRow(row.kind)
            if (row.tiles.isNotEmpty()) {
                // For a tile row, firstRowCell goes on the whole strip's modifier and not on a
                // tile. The strip keeps its own first-tile requester for focus coming back inside.
                TvBrowseTileRow(
                    title = shelfTitle,
                    tiles = row.tiles,
                    onSelect = onOpenDestination,
                    modifier = if (row.id == rows.first().id) Modifier.focusRequester(firstRowCell) else Modifier,
                )
            } else {
                // Only the row whose id matches the first row's id receives firstRowCell,
                // the target that focusRestorer falls back to.
                TvStationCardRow(
                    title = shelfTitle,
                    stations = row.stations,
                    currentStationId = state.selectedStation?.id,
                    isPlaying = state.playback.isPlaying,
                    subtitleFor = ::stationSubtitle,
                    onStationSelect = onStationSelect,
                    firstCell = if (row.id == rows.first().id) firstRowCell else null,
                )
            }
        }
    }
}

/**
 * Maps every row kind to its label. Several kinds share a label: ForYou and Context, Genre and
 * Categories, and Country and Countries. Because the when is exhaustive, adding a new Kind fails
 * to compile until it is handled here.
 */
@Composable
private fun titleForRow(kind: TvHomeRow.Kind): String = when (kind) {
    TvHomeRow.Kind.NowPlaying -> stringResource(R.string.tv_row_now_playing)
    TvHomeRow.Kind.ContinueListening -> stringResource(R.string.tv_row_continue)
    TvHomeRow.Kind.Favorites -> stringResource(R.string.tv_row_favorites)
    TvHomeRow.Kind.Recents -> stringResource(R.string.tv_row_recents)
    TvHomeRow.Kind.QuickStations -> stringResource(R.string.home_quick_stations)
    TvHomeRow.Kind.ForYou -> stringResource(R.string.home_for_you)
    TvHomeRow.Kind.Context -> stringResource(R.string.home_for_you)
    TvHomeRow.Kind.Genre -> stringResource(R.string.tv_row_categories)
    TvHomeRow.Kind.Country -> stringResource(R.string.tv_row_countries)
    TvHomeRow.Kind.Discovery -> stringResource(R.string.home_explore)
    TvHomeRow.Kind.Countries -> stringResource(R.string.tv_row_countries)
    TvHomeRow.Kind.Categories -> stringResource(R.string.tv_row_categories)
    TvHomeRow.Kind.AllStations -> stringResource(R.string.tv_row_all_stations)
}

/**
 * Horizontal `LazyRow` of browse-destination tiles under a section label. Focus is grouped inside
 * the row; on re-entry it returns to the last-focused tile, falling back to the first tile.
 */
@Composable
private fun TvBrowseTileRow(
    title: String,
    tiles: List<TvBrowseTile>,
    onSelect: (TvDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this strip and never shown to callers. It is attached to the tile equal to
    // tiles.first() and is the strip's focusRestorer fallback.
    val first = remember { FocusRequester() }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header gets only a small start inset, while the tiles below get 14.dp of horizontal
        // content padding.
        TvSectionHeader(
            text = title,
            accent = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 2.dp),
        )
        // Keep focus inside the strip and fall back to the first tile on re-entry.
        val insideTrap = Modifier.fillMaxWidth().focusGroup().focusRestorer(first)
        // Uses tvFocusSafe as vertical content padding, as the grid and the home list do.
        LazyRow(
            modifier = insideTrap,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = tvFocusSafe),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Tiles are keyed by id so animateItem can track them. Only the tile that equals the
            // first list entry receives landingFocus.
            items(tiles, key = { it.id }) { tile ->
                TvBrowseTileItem(tile = tile, onSelect = onSelect, landingFocus = if (tile == tiles.first()) first else null, modifier = Modifier.animateItem())
            }
        }
    }
}
