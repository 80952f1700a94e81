/*
 * Invoking an instance calls onPlayPause on the bound view model, exactly as PlayPauseAction does.
 */
package net.torlazo.radio.ui

internal class RailPlayPauseAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onPlayPause
