package net.torlazo.radio.tv.recommendation

/**
 * The preference fields the TV home recommendations depend on. Compared by value, so a change to
 * any other preference gives an equal signature and no resync.
 */
data class TvPreferencesSignature(
    val favoriteStationIds: Set<String>,
    val recentStationIds: List<String>,
    val lastPlayedStationId: String?,
)
