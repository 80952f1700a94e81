package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

internal class SleepTimerPresetRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(1, receiver, RadioPlayerViewModel::class.java, "onSleepTimerPreset", "onSleepTimerPreset(I)V", 0),
    Function1<Int, Unit> {
    /**
     * The Int passes through unchanged; this class applies no bounds to the preset value.
     */
    override fun invoke(value: Int) {
        (boundReceiver as RadioPlayerViewModel).onSleepTimerPreset(value)
    }
}
