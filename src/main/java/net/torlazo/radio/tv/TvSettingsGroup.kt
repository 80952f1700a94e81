/*
 * Sections that groupedOnTv uses as map keys for settings rows.
 */
package net.torlazo.radio.tv

enum class TvSettingsGroup {
    General,
    Visualizer,
    About,
}
