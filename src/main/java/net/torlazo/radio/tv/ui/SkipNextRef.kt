/*
 * Forwards each call to onSkipNext; two wrappers of one view model compare equal.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class SkipNextRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onSkipNext()
    }
}
