/*
 * Holds one country choice: its code, a display label and a station count.
 */
package net.torlazo.radio.data

data class CountryOption(
    val code: String,
    val label: String,
    val stationCount: Int,
)
