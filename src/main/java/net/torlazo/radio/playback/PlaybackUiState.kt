/*
 * Holds one immutable snapshot of what the playback UI shows: connection phase, station and
 * now-playing metadata, retry and network-wait state, and the output route. The derived flags are
 * recomputed from the stored fields on every read. withOutput uses copy to replace only the five
 * route-related fields and leaves everything else unchanged.
 */
package net.torlazo.radio.playback

import net.torlazo.radio.cast.OutputRouteSnapshot
import net.torlazo.radio.cast.PlaybackOutputRoute

data class PlaybackUiState(
    val connected: Boolean = false,
    val phase: PlaybackPhase = PlaybackPhase.Idle,
    val stationId: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val artworkUri: String? = null,
    val errorMessage: String? = null,
    val isPlaying: Boolean = false,
    val canRetry: Boolean = false,
    val isReconnecting: Boolean = false,
    val isWaitingForNetwork: Boolean = false,
    val retryAttempt: Int = 0,
    val userIntent: UserPlaybackIntent = UserPlaybackIntent.Idle,
    val nowPlayingTrackTitle: String? = null,
    val nowPlayingTrackArtist: String? = null,
    val nowPlayingDisplayText: String? = null,
    val nowPlayingIsTrack: Boolean = false,
    val nowPlayingSource: String? = null,
    val trackChangeId: Int = 0,
    val stationName: String? = null,
    val outputRoute: PlaybackOutputRoute = PlaybackOutputRoute.Local,
    val castDeviceName: String? = null,
    val usesRemoteVolume: Boolean = false,
    val remoteVolumeFraction: Float? = null,
    val remoteMuted: Boolean = false,
) {
    /**
     * Needs a station id that is neither null nor blank and a phase other than Idle.
     */
    val showMiniPlayer: Boolean
        get() = !stationId.isNullOrBlank() && phase != PlaybackPhase.Idle
    /**
     * True in the three startup phases, and also while reconnecting or waiting for network, so a
     * Playing phase with isReconnecting set still counts as busy.
     */
    val isBusy: Boolean
        get() =
            phase == PlaybackPhase.Connecting ||
                phase == PlaybackPhase.Preparing ||
                phase == PlaybackPhase.Buffering ||
                isReconnecting ||
                isWaitingForNetwork
    val isRemoteCast: Boolean
        get() = outputRoute == PlaybackOutputRoute.RemoteCast

    /**
     * Overwrites all five output fields together, so a snapshot with a null deviceName also clears
     * castDeviceName.
     */
    fun withOutput(snapshot: OutputRouteSnapshot): PlaybackUiState =
        copy(
            outputRoute = snapshot.route,
            castDeviceName = snapshot.deviceName,
            usesRemoteVolume = snapshot.usesRemoteVolume,
            remoteVolumeFraction = snapshot.remoteVolumeFraction,
            remoteMuted = snapshot.remoteMuted,
        )
}
