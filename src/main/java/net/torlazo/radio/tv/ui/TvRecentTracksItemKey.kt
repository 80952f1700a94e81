package net.torlazo.radio.tv.ui

import net.torlazo.radio.data.model.RecentlyPlayedTrack

/**
 * Maps a list index to the key of the item at that position.
 */
internal class TvRecentTracksItemKey(
    private val key: (RecentlyPlayedTrack) -> Any,
    private val items: List<RecentlyPlayedTrack>
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the list's item count.
     */
    override fun invoke(index: Int) = key(items[index])
}
