package net.torlazo.radio.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.nowplaying.NowPlayingState

/**
 * Only the members without bodies must be implemented. The default nowPlayingState builds a new
 * flow on every read that only ever holds the initial value, and the remote-volume methods do
 * nothing unless overridden.
 */
interface PlaybackController {
    val state: StateFlow<PlaybackUiState>

    /** Now-playing state. Defaults to a flow holding [NowPlayingState.Companion.initial]
     *  for implementations that don't provide one. */
    val nowPlayingState: StateFlow<NowPlayingState>
        get() = MutableStateFlow(NowPlayingState.initial())

    fun connect()

    fun playStation(station: RadioStation)

    fun play()

    fun pause()

    fun retry()

    fun stop()

    fun release()

    /**
     * Set the volume of a remote route to an absolute fraction. No-op by default.
     */
    fun setRemoteVolumeFraction(fraction: Float) {}

    /**
     * Step the remote route volume up or down one step. No-op by default.
     */
    fun adjustRemoteVolume(raise: Boolean) {}
}
