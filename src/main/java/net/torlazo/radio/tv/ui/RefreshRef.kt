/*
 * Calls onRefresh on the wrapped view model; wrappers over one model compare equal.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class RefreshRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onRefresh()
    }
}
