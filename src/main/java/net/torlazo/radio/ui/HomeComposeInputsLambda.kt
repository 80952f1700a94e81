/*
 * Builds the view model's HomeComposeInputs from a scoped and a full catalog snapshot, the stored
 * preferences, the playback state and the listening history. It keeps no state, so each call
 * returns a new inputs value.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.home.listening.ListeningSession
import net.torlazo.radio.playback.PlaybackUiState

/**
 * Implements a five-parameter suspend function type, so an instance can go wherever such a lambda
 * is expected. The scoped snapshot fills scopedStations and the full one fills fullStations, and
 * they are never merged.
 */
internal class HomeComposeInputsLambda : suspend (
    CatalogSnapshot,
    CatalogSnapshot,
    UserPreferences,
    PlaybackUiState,
    List<ListeningSession>,
) -> RadioPlayerViewModel.HomeComposeInputs {
    /**
     * Preset ids are ordered by key with 0 last. nowPlayingId is null unless playback is
     * playing. lastStationId comes from the stored selection whatever the playback state.
     */
    override suspend fun invoke(
        scoped: CatalogSnapshot,
        full: CatalogSnapshot,
        prefs: UserPreferences,
        playback: PlaybackUiState,
        history: List<ListeningSession>,
    ): RadioPlayerViewModel.HomeComposeInputs = RadioPlayerViewModel.HomeComposeInputs(
        scopedStations = scoped.stations,
        fullStations = full.stations,
        favoriteIds = prefs.favoriteIds.toList(),
        recentIds = prefs.recentIds,
        quickStationIds = prefs.numberPresets.entries
            .sortedWith(NumberPresetOrderComparator())
            .map { it.value },
        nowPlayingId = playback.stationId?.takeIf { playback.isPlaying },
        isPlaying = playback.isPlaying,
        lastStationId = prefs.selectedStationId,
        personalize = prefs.personalizeHomeEnabled,
        history = history,
    )
}
