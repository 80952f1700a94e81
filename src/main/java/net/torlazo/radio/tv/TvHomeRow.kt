/*
 * Describes one home row: its kind, the stations or browse tiles it holds, an optional destination
 * it opens and an optional title override.
 */
package net.torlazo.radio.tv

import net.torlazo.radio.data.model.RadioStation

/** One Android TV home row. */
data class TvHomeRow(
    val id: String,
    val kind: Kind,
    val stations: List<RadioStation> = emptyList(),
    val tiles: List<TvBrowseTile> = emptyList(),
    val opensDestination: TvDestination? = null,
    val titleOverride: String? = null,
) {
    /**
     * Stations and tiles both default to empty, so a row may hold neither.
     */
    enum class Kind {
        NowPlaying,
        ContinueListening,
        Favorites,
        Recents,
        QuickStations,
        ForYou,
        Context,
        Genre,
        Country,
        Discovery,
        Countries,
        Categories,
        AllStations,
    }
}
