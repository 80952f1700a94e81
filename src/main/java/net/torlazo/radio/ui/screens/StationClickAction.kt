/*
 * Captures one station so a no-argument click handler can forward its id to the click callback.
 */
package net.torlazo.radio.ui.screens

import net.torlazo.radio.data.model.RadioStation

internal class StationClickAction(
    private val onStationClick: (String) -> Unit,
    private val station: RadioStation,
) : () -> Unit {
    override fun invoke() {
        onStationClick(station.id)
    }
}
