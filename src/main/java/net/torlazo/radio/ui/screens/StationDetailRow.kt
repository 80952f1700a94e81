package net.torlazo.radio.ui.screens

/**
 * Compact key/value fact shown on the station details screen.
 */
data class StationDetailRow(
    val kind: StationDetailRowKind,
    val value: String,
)
