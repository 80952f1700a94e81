package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.playback.PlaybackController
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.tv.visualizer.TvVisualizerAutoInterval
import net.torlazo.radio.tv.visualizer.TvVisualizerInfoMode
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity

class RadioPlayerViewModel(
    private val stationRepository: StationRepository,
    private val preferencesRepository: UserPreferencesRepository,
    private val playbackController: PlaybackController,
) : ViewModel() {

    private val needsNotificationPermission = MutableStateFlow(false)

    val uiState: StateFlow<RadioPlayerUiState>

    fun onSetVisualizerAutoChangeInterval(interval: TvVisualizerAutoInterval) {
        viewModelScope.launch { preferencesRepository.setVisualizerAutoChangeSeconds(interval.seconds) }
    }

    fun onSetVisualizerIntensity(intensity: TvVisualizerIntensity) {
        // This stores the enum constant's name, so renaming a constant changes the saved value.
        viewModelScope.launch { preferencesRepository.setVisualizerIntensity(intensity.name) }
    }

    fun onSetVisualizerInfoMode(mode: TvVisualizerInfoMode) {
        viewModelScope.launch { preferencesRepository.setVisualizerInfoMode(mode.name) }
    }

    fun onSetVisualizerAutomationPool(ids: Set<String>) {
        viewModelScope.launch { preferencesRepository.setVisualizerAutomationPool(ids) }
    }

    fun onToggleVisualizerFavorite(id: String) {
        // Trimming makes padded and unpadded ids toggle the same favorite, and blank ids are
        // ignored.
        val visualizerId = id.trim()
        if (visualizerId.isEmpty()) return
        viewModelScope.launch { preferencesRepository.toggleVisualizerFavorite(visualizerId) }
    }

    fun onStationClick(stationId: String) {
        viewModelScope.launch {
            // An unknown id returns before anything is saved or flagged.
            val station = stationRepository.findById(stationId) ?: return@launch
            val currentPlayback = playbackController.state.value

            // The selection is saved and the permission flag raised before the phase check, so
            // both happen even when the tap changes no playback.
            preferencesRepository.selectStation(stationId)
            needsNotificationPermission.value = true

            // Tapping the station that is already playing, buffering or preparing does nothing, so
            // the stream is not restarted. A paused one resumes, and any other phase starts the
            // station again.
            if (currentPlayback.stationId == stationId) {
                when (currentPlayback.phase) {
                    PlaybackPhase.Playing,
                    PlaybackPhase.Buffering,
                    PlaybackPhase.Preparing -> Unit
                    PlaybackPhase.Paused -> playbackController.play()
                    else -> playbackController.playStation(station)
                }
            } else {
                playbackController.playStation(station)
            }
        }
    }

    private val _tvHomeDeepLink = MutableStateFlow<TvHomeDeepLinkState>(TvHomeDeepLinkState.Idle)
    val tvHomeDeepLink: StateFlow<TvHomeDeepLinkState> = _tvHomeDeepLink.asStateFlow()

    fun onTvHomeDeepLink(uriString: String?) {
        viewModelScope.launch {
            resolveTvHomeDeepLink(uriString, this@RadioPlayerViewModel)
        }
    }

    fun onTvHomeDeepLinkConsumed() {
        val state = _tvHomeDeepLink.value
        // Only finished outcomes reset to Idle, so a resolution still in progress is not cleared.
        if (state is TvHomeDeepLinkState.Playing || state is TvHomeDeepLinkState.Unavailable) {
            _tvHomeDeepLink.value = TvHomeDeepLinkState.Idle
        }
    }

    fun onPlayPause() {
        val currentPlayback = playbackController.state.value
        // Buffering and Preparing count as active, so the toggle pauses a loading stream instead
        // of requesting play again.
        val isActive = currentPlayback.isPlaying ||
            currentPlayback.phase == PlaybackPhase.Buffering ||
            currentPlayback.phase == PlaybackPhase.Preparing
        if (isActive) onPause() else onPlay()
    }

    fun onPlay() {
        val currentPlayback = playbackController.state.value
        val selectedStation = uiState.value.selectedStation
        // A station already held by the controller is resumed, even if the UI selection differs.
        // Without either, nothing happens.
        if (currentPlayback.stationId != null) {
            playbackController.play()
        } else if (selectedStation != null) {
            viewModelScope.launch {
                preferencesRepository.selectStation(selectedStation.id)
                needsNotificationPermission.value = true
                playbackController.playStation(selectedStation)
            }
        }
    }

    fun onPause() {
        playbackController.pause()
    }

    fun onStopPlayback() {
        playbackController.stop()
    }

    fun onRetryPlayback() {
        playbackController.retry()
    }

    fun onRemoteVolumeFraction(fraction: Float) {
        playbackController.setRemoteVolumeFraction(fraction)
    }

    fun onRemoteVolumeAdjust(raise: Boolean) {
        playbackController.adjustRemoteVolume(raise)
    }

    fun onSkipPrevious() {
        val state = uiState.value
        // With no previous entry this returns, and otherwise it goes through the same path as a
        // tap.
        val previous = PlaybackQueueLogic.previousId(
            queue = state.playbackQueue,
            currentId = currentPlaybackId(state),
        ) ?: return
        onStationClick(previous)
    }

    fun onSkipNext() {
        val state = uiState.value
        val next = PlaybackQueueLogic.nextId(
            queue = state.playbackQueue,
            currentId = currentPlaybackId(state),
        ) ?: return
        onStationClick(next)
    }
}
