package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

internal class RemoveNumberPresetRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(1, receiver, RadioPlayerViewModel::class.java, "onRemoveNumberPreset", "onRemoveNumberPreset(I)V", 0),
    Function1<Int, Unit> {
    /**
     * The preset number is forwarded unchanged; no range check is done here.
     */
    override fun invoke(value: Int) {
        (boundReceiver as RadioPlayerViewModel).onRemoveNumberPreset(value)
    }
}
