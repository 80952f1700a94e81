package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound to one view model; instances over the same receiver compare equal.
 */
internal class PlayPauseRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(0, receiver, RadioPlayerViewModel::class.java, "onPlayPause", "onPlayPause()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (boundReceiver as RadioPlayerViewModel).onPlayPause()
    }
}
