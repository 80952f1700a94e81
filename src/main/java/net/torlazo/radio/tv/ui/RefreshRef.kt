package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound reference to onRefresh; references over the same view model compare equal.
 */
internal class RefreshRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(0, receiver, RadioPlayerViewModel::class.java, "onRefresh", "onRefresh()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (boundReceiver as RadioPlayerViewModel).onRefresh()
    }
}
