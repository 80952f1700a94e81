/*
 * Passes its Int argument unchanged to onSleepTimerPreset; equality follows the wrapped view
 * model.
 */
package net.torlazo.radio.tv.ui

import net.torlazo.radio.ui.RadioPlayerViewModel

internal data class SleepTimerPresetRef(private val receiver: RadioPlayerViewModel) :
    Function1<Int, Unit> {
    override fun invoke(value: Int) {
        receiver.onSleepTimerPreset(value)
    }
}
