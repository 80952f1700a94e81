/*
 * Calls onRetryPlayback on the wrapped view model, so equality depends only on that model.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class RetryPlaybackRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onRetryPlayback()
    }
}
