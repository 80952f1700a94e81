package net.torlazo.radio.home

/** Every section type the adaptive Home can render: e.g. "By Country" is a *personal* section
 *  (my favorite country), while "Explore more" is the separate *discovery* section. */
enum class HomeSectionType {
    // Fixed – always when the signal exists
    NOW_PLAYING, CONTINUE_LISTENING, FAVORITES, RECENT, QUICK_STATIONS,
    // Adaptive – composed from the user's own data
    PERSONALIZED, CONTEXT, GENRE, COUNTRY,
    // Separate discovery tier
    DISCOVERY;

    /**
     * The five fixed types; the deduplicator never trims their stations and records them as seen.
     */
    val isExplicit: Boolean
        get() = this == NOW_PLAYING || this == CONTINUE_LISTENING ||
            this == FAVORITES || this == RECENT || this == QUICK_STATIONS

    val isAdaptive: Boolean get() = !isExplicit
}
