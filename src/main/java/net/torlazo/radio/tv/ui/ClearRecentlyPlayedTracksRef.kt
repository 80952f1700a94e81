package net.torlazo.radio.tv.ui

import kotlin.jvm.internal.FunctionReferenceImpl

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * Bound reference to onClearRecentlyPlayedTracks; two instances over one view model compare equal.
 */
internal class ClearRecentlyPlayedTracksRef(receiver: RadioPlayerViewModel) :
    FunctionReferenceImpl(0, receiver, RadioPlayerViewModel::class.java, "onClearRecentlyPlayedTracks", "onClearRecentlyPlayedTracks()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (boundReceiver as RadioPlayerViewModel).onClearRecentlyPlayedTracks()
    }
}
