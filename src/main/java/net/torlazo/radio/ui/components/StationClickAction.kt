package net.torlazo.radio.ui.components

import net.torlazo.radio.data.model.RadioStation

// Click handler for a single carousel item: reports the station's id.
internal class StationClickAction(
    private val onStationClick: (String) -> Unit,
    private val station: RadioStation
) : () -> Unit {
    /**
     * Only the id is passed on, not the station itself.
     */
    override fun invoke() {
        onStationClick(station.id)
    }
}
