/*
 * Binds a station to a detail callback, so calling it with no arguments passes that station's id.
 */
package net.torlazo.radio.ui.screens

import net.torlazo.radio.data.model.RadioStation

internal class OpenStationDetailAction(
    private val onOpenStationDetail: (String) -> Unit,
    private val station: RadioStation,
) : () -> Unit {
    override fun invoke() {
        onOpenStationDetail(station.id)
    }
}
