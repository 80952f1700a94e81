package net.torlazo.radio.tv.ui

import net.torlazo.radio.data.model.RecentlyPlayedTrack

/**
 * Maps a list index to the content type of the item at that position.
 */
internal class TvRecentTracksItemContentType(
    private val contentType: (RecentlyPlayedTrack) -> Any?,
    private val items: List<RecentlyPlayedTrack>
) : (Int) -> Any? {
    /**
     * Same bounds rule as the key mapping. A null result means the item has no content type.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
