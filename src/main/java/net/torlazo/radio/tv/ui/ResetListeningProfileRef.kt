package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound reference to onResetListeningProfile; references over the same view model compare equal.
 */
internal data class ResetListeningProfileRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onResetListeningProfile()
    }
}
