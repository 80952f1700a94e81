/*
 * Lists every phase a playback UI state can report.
 */
package net.torlazo.radio.playback

enum class PlaybackPhase {
    Idle,

    Connecting,

    Preparing,

    Buffering,

    Playing,

    Paused,

    Stopped,

    RecoverableError,

    TerminalError,
}
