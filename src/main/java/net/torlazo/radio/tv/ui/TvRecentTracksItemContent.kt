/*
 * Renders the recent-track row at a lazy list index, looking the track up in items and checking
 * playability with stationExists. The play callback passes the track's station id. The row whose
 * id matches the first entry of tracks gets the firstRow focus requester, so callers can move the
 * initial focus onto it.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import net.torlazo.radio.data.model.RecentlyPlayedTrack

/**
 * Renders one row of the recent tracks list; the first track gets the initial focus requester.
 */
internal class TvRecentTracksItemContent(
    private val items: List<RecentlyPlayedTrack>,
    private val firstRow: FocusRequester,
    private val tracks: List<RecentlyPlayedTrack>,
    private val stationExists: (String) -> Boolean,
    private val onPlayStation: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // Compared by id, so items may be a different view of tracks. Requires tracks to be
        // non-empty, since first() throws otherwise.
        val isFirstRow = track.id == tracks.first().id
        val playable = stationExists(track.stationId)
        TvTrackHistoryRow(
            track = track,
            playable = playable,
            onPlayStation = remember(onPlayStation, track) {
                { onPlayStation(track.stationId) }
            },
            modifier = if (isFirstRow) Modifier.focusRequester(firstRow) else Modifier
        )
    }
}
