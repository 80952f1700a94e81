package net.torlazo.radio.ui

/**
 * Invocation runs onStopPlayback on the view model given to the constructor.
 */
private class AltStopPlaybackAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onStopPlayback
