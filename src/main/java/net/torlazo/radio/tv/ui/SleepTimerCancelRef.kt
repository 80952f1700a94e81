package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound callable reference to [RadioPlayerViewModel.onSleepTimerCancel]. Two references
 * bound to the same view model compare equal.
 */
internal data class SleepTimerCancelRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onSleepTimerCancel()
    }
}
