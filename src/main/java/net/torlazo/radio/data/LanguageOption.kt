/*
 * Holds one language choice: its key, a display label and a station count.
 */
package net.torlazo.radio.data

data class LanguageOption(
    val key: String,
    val label: String,
    val stationCount: Int,
)
