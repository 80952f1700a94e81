package net.torlazo.radio.tv

/**
 * A Browse tile on Android TV: its label, station count, and the destination
 * it opens.
 */
data class TvBrowseTile(
    val id: String,
    val label: String,
    val stationCount: Int,
    val destination: TvDestination,
)
