/*
 * One stream URL of a station, with priority as its list position.
 */
package net.torlazo.radio.data.model

data class StationStreamEndpoint(
    val id: String,
    val stationId: String,
    val url: String,
    val codec: String?,
    val bitrateKbps: Int?,
    val priority: Int
)
