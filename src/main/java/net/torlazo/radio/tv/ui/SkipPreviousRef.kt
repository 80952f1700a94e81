package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Zero-argument reference; equality depends on the bound view model.
 */
internal data class SkipPreviousRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onSkipPrevious()
    }
}
