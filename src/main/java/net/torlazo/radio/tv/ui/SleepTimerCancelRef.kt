package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound callable reference to [RadioPlayerViewModel.onSleepTimerCancel]. Two references
 * bound to the same view model compare equal.
 */
internal class SleepTimerCancelRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(0, receiver, RadioPlayerViewModel::class.java, "onSleepTimerCancel", "onSleepTimerCancel()V", 0),
    Function0<Unit> {
    /**
     * The constructor only takes a RadioPlayerViewModel, so casting the bound receiver back always
     * holds.
     */
    override fun invoke() {
        (boundReceiver as RadioPlayerViewModel).onSleepTimerCancel()
    }
}
