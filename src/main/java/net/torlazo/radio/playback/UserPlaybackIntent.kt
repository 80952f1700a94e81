package net.torlazo.radio.playback

/**
 * The user's *requested* outcome, independent of low-level player state.
 */
enum class UserPlaybackIntent {
    Idle,
    /**
     * This records the request even while the player is not yet playing.
     */
    WantPlaying,
    Paused,
    Stopped,
}
