package net.torlazo.radio.tv

/**
 * Navigation destinations for the TV Compose shell.
 */
sealed interface TvDestination {

    /** One of the top-level rail tabs. */
    enum class Root : TvDestination {
        Home,
        Stations,
        Favorites,
        Recents,
        Search,
        Settings,
    }

    /**
     * Data classes, so two destinations with the same key and label compare equal.
     */
    data class CategoryStations(val key: String, val label: String) : TvDestination
    data class CountryStations(val code: String, val label: String) : TvDestination
    data object NumberPresets : TvDestination
    data object RecentTracks : TvDestination
    data object Player : TvDestination
    data object AmbientVisualizer : TvDestination

    /**
     * RAIL_DESTINATIONS inserts Player after Home, so every root but Home sits one index later
     * than in RAIL_ORDER: Stations is 1 there, 2 here.
     */
    companion object {
        /** Rail positions 1..6, in display order. */
        val RAIL_ORDER: List<Root> = listOf(
            Root.Home,
            Root.Stations,
            Root.Favorites,
            Root.Recents,
            Root.Search,
            Root.Settings,
        )

        /** Full traversal order with full-screen player between Home and Stations. */
        val RAIL_DESTINATIONS: List<TvDestination> = listOf(
            Root.Home,
            Player,
            Root.Stations,
            Root.Favorites,
            Root.Recents,
            Root.Search,
            Root.Settings,
        )
    }
}
