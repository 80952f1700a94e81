/*
 * Fixes one station so a no-argument handler passes its id to the favorite toggle callback.
 */
package net.torlazo.radio.ui.screens

import net.torlazo.radio.data.model.RadioStation

internal class ToggleFavoriteAction(
    private val onToggleFavorite: (String) -> Unit,
    private val station: RadioStation,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(station.id)
    }
}
