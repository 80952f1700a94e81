package net.torlazo.radio.tv

/** A remote number key mapped to a station. */
data class TvNumberPreset(val digit: Int, val stationId: String)
