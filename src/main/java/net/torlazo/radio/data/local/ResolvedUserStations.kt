package net.torlazo.radio.data.local

import net.torlazo.radio.data.model.RadioStation

/**
 * The user's favourites, recents and selection resolved against the catalog. The stations hold
 * only ids present in the catalog; the id fields keep everything stored.
 */
data class ResolvedUserStations(
    val favorites: List<RadioStation>,
    val recentStations: List<RadioStation>,
    val selected: RadioStation?,
    val favoriteIds: Set<String>,
    val recentIds: List<String>,
    val selectedStationId: String?,
)
