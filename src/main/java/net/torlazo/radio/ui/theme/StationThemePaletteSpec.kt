/*
 * Holds a palette's five colors as strings, matching StationTheme's color fields.
 */
package net.torlazo.radio.ui.theme

data class StationThemePaletteSpec(
    val accent: String,
    val accent2: String,
    val accent3: String,
    val page: String,
    val panel: String,
)
