/*
 * Invoking an instance calls onStopPlayback on the view model bound at construction.
 */
package net.torlazo.radio.ui

internal class StopPlaybackAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onStopPlayback
