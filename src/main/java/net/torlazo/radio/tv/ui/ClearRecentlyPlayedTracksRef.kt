/*
 * Calls onClearRecentlyPlayedTracks on the wrapped view model; wrappers over one view model
 * compare equal.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class ClearRecentlyPlayedTracksRef(private val receiver: RadioPlayerViewModel) :
    Function0<Unit> {
    override fun invoke() {
        receiver.onClearRecentlyPlayedTracks()
    }
}
