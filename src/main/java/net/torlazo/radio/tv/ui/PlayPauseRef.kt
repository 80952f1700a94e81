/*
 * Calls onPlayPause on the wrapped view model; equality follows that view model.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class PlayPauseRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onPlayPause()
    }
}
