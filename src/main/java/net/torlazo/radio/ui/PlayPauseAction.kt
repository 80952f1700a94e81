/*
 * Invoking an instance calls onPlayPause on the view model bound at construction.
 */
package net.torlazo.radio.ui

internal class PlayPauseAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onPlayPause
