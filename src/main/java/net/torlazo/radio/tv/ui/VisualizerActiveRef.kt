package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Arity 1 with signature "(Z)V": the single Boolean goes straight to onVisualizerActive.
 */
internal class VisualizerActiveRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(1, receiver, RadioPlayerViewModel::class.java, "onVisualizerActive", "onVisualizerActive(Z)V", 0),
    Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        (boundReceiver as RadioPlayerViewModel).onVisualizerActive(active)
    }
}
