/*
 * Passes its Int argument unchanged to onRemoveNumberPreset; wrappers over one view model compare
 * equal.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class RemoveNumberPresetRef(private val receiver: RadioPlayerViewModel) :
    Function1<Int, Unit> {
    override fun invoke(value: Int) {
        receiver.onRemoveNumberPreset(value)
    }
}
