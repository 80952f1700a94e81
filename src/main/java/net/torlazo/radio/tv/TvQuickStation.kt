/*
 * Pairs a station with its number-preset digit, or null when none.
 */
package net.torlazo.radio.tv

import net.torlazo.radio.data.model.RadioStation

data class TvQuickStation(
    val station: RadioStation,
    val presetDigit: Int?,
)
