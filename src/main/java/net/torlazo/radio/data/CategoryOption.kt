/*
 * Holds one category choice: its key, a display label and a station count.
 */
package net.torlazo.radio.data

data class CategoryOption(
    val key: String,
    val label: String,
    val stationCount: Int,
)
