package net.torlazo.radio.ui.screens

import androidx.compose.runtime.Composable
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.RadioPlayerUiState

/**
 * A catalog row, read from the screen state: the station is favourite when its id is in
 * favoriteIds, playing when playback holds it and selected when it is the stored selection.
 * The callbacks get the station id.
 */
@Composable
fun StationRow(
    station: RadioStation,
    state: RadioPlayerUiState,
    onStationClick: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onOpenStationDetail: (String) -> Unit,
) {
    net.torlazo.radio.ui.components.StationRow(
        station = station,
        isFavorite = station.id in state.favoriteIds,
        isPlaying = station.id == state.playback.stationId,
        onNavigate = StationClickAction(onStationClick, station),
        onToggleFavorite = ToggleFavoriteAction(onToggleFavorite, station),
        onShowDetails = OpenStationDetailAction(onOpenStationDetail, station),
        isSelected = station.id == state.selectedStationId,
    )
}

/** A row of the Favorites tab; the same row as [StationRow], with the ids passed one by one. */
@Composable
fun FavoritesItem(
    station: RadioStation,
    favoriteIds: Set<String>,
    selectedStationId: String?,
    playbackStationId: String?,
    onStationClick: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onOpenStationDetail: (String) -> Unit,
) {
    net.torlazo.radio.ui.components.StationRow(
        station = station,
        isFavorite = station.id in favoriteIds,
        isPlaying = station.id == playbackStationId,
        onNavigate = StationClickAction(onStationClick, station),
        onToggleFavorite = ToggleFavoriteAction(onToggleFavorite, station),
        onShowDetails = OpenStationDetailAction(onOpenStationDetail, station),
        isSelected = station.id == selectedStationId,
    )
}

/** A row of the Recently played tab, with its flags and callbacks already bound to the station. */
@Composable
fun RadioStationRow(
    station: RadioStation,
    isFavorite: Boolean,
    isSelected: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onOpenDetail: () -> Unit,
) {
    net.torlazo.radio.ui.components.StationRow(
        station = station,
        isFavorite = isFavorite,
        isPlaying = isPlaying,
        onNavigate = onClick,
        onToggleFavorite = onToggleFavorite,
        onShowDetails = onOpenDetail,
        isSelected = isSelected,
    )
}
