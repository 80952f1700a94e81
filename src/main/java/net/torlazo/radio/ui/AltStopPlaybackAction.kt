package net.torlazo.radio.ui

/**
 * Invocation runs onStopPlayback on the view model given to the constructor.
 */
internal class AltStopPlaybackAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onStopPlayback
