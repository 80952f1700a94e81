package net.torlazo.radio.playback.recovery

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observable feed of [PlaybackRecoveryState], so components that only need
 * to observe recovery state can depend on this smaller type.
 */
class PlaybackRecoveryFeed {

    /**
     * StateFlow drops a value equal to the current one, so publishing an identical state emits
     * nothing.
     */
    private val _state = MutableStateFlow(PlaybackRecoveryState.Idle)

    val state: StateFlow<PlaybackRecoveryState> = _state.asStateFlow()

    fun publish(next: PlaybackRecoveryState) {
        _state.value = next
    }

    /**
     * Same effect as publish(PlaybackRecoveryState.Idle).
     */
    fun reset() {
        _state.value = PlaybackRecoveryState.Idle
    }
}
