/*
 * Output destination, distinguishing local playback from a remote Cast device.
 */
package net.torlazo.radio.cast

enum class PlaybackOutputRoute {
    Local,
    RemoteCast,
}
