package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

/**
 * The single Boolean goes straight to onVisualizerActive.
 */
internal data class VisualizerActiveRef(private val receiver: RadioPlayerViewModel) :
    Function1<Boolean, Unit> {
    override fun invoke(active: Boolean) {
        receiver.onVisualizerActive(active)
    }
}
