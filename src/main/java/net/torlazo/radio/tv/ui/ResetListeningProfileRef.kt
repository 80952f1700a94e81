package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Arity 0 must match the "()V" signature; change both if the target gains parameters.
 */
internal class ResetListeningProfileRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(0, receiver, RadioPlayerViewModel::class.java, "onResetListeningProfile", "onResetListeningProfile()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (boundReceiver as RadioPlayerViewModel).onResetListeningProfile()
    }
}
