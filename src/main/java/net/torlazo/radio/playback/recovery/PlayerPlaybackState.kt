package net.torlazo.radio.playback.recovery

/**
 * Integer constants for the player's playback states.
 */
object PlayerPlaybackState {
    /**
     * Numbering starts at 1; no constant here is 0.
     */
    const val IDLE = 1
    const val BUFFERING = 2
    const val READY = 3
    const val ENDED = 4
}
