package net.torlazo.radio.ui.screens

import net.torlazo.radio.data.model.RadioStation

/** One UI card: the matched station plus a localized context label. */
data class SimilarStationCard(
    val station: RadioStation,
    val contextLabel: String?,
)
