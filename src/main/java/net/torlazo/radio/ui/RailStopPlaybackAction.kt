/*
 * Invoking an instance calls onStopPlayback on the bound view model, exactly as StopPlaybackAction
 * does.
 */
package net.torlazo.radio.ui

internal class RailStopPlaybackAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onStopPlayback
