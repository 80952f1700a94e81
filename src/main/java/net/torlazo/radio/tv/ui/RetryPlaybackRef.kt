package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound reference to onRetryPlayback; two instances sharing a view model compare equal.
 */
internal class RetryPlaybackRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(0, receiver, RadioPlayerViewModel::class.java, "onRetryPlayback", "onRetryPlayback()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (boundReceiver as RadioPlayerViewModel).onRetryPlayback()
    }
}
