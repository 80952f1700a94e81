/*
 * Handles a TV home deep link. A Play link resolves its station, selects it, then starts or
 * resumes playback, publishing each stage through _tvHomeDeepLink. Any other parse result sets
 * Idle.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.tv.home.TvHomeDeepLink

suspend fun RadioPlayerViewModel.handleTvHomeDeepLink(uriString: String?) {
    val parsed = TvHomeDeepLink.parse(uriString)
    if (parsed is TvHomeDeepLink.Result.Play) {
        val stationId = parsed.stationId
        _tvHomeDeepLink.value = RadioPlayerViewModel.TvHomeDeepLinkState.Resolving(stationId)
        // Waits up to 12 s for a catalog snapshot accepted by the station filter; falls back to a direct lookup.
        val station = withTimeoutOrNull(12000L) {
            // first() suspends until the filtered catalog emits; the snapshot is discarded and
            // findById does the actual lookup.
            StationFilterFlow(stationRepository.catalog, stationId).first()
            stationRepository.findById(stationId)
        } ?: stationRepository.findById(stationId)
        // Reached only when both lookups return null, including after the timeout.
        if (station == null) {
            _tvHomeDeepLink.value = RadioPlayerViewModel.TvHomeDeepLinkState.Unavailable(stationId)
            return
        }
        val snapshot = playbackController.state.value
        preferencesRepository.selectStation(station.id)
        needsNotificationPermission.value = true
        // A different station always starts fresh; for the current station, only its phase
        // decides.
        if (snapshot.stationId != station.id) {
            playbackController.playStation(station)
        } else {
            when (snapshot.phase) {
                PlaybackPhase.Playing,
                PlaybackPhase.Buffering,
                PlaybackPhase.Preparing,
                -> Unit
                // Paused keeps the loaded station, so play() resumes it; any other unlisted phase
                // restarts through playStation.
                PlaybackPhase.Paused -> playbackController.play()
                else -> playbackController.playStation(station)
            }
        }
        // Also set when an already active station needed no action.
        _tvHomeDeepLink.value = RadioPlayerViewModel.TvHomeDeepLinkState.Playing(station.id)
    } else {
        _tvHomeDeepLink.value = RadioPlayerViewModel.TvHomeDeepLinkState.Idle
    }
}
