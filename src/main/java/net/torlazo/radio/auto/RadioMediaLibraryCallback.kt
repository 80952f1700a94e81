/*
 * Answers every browser request at once with an already completed future, reading the station
 * state through the snapshot and labels lambdas anew on each call, so each answer reflects the
 * state at that moment. Browse, item, search and resumption requests go to AutoMediaLibrary. Add
 * and set requests run through resolve, which may also report a selection through onSelectStation.
 * The favourite command is advertised in onConnect next to the default commands and handled in
 * onCustomCommand, both keyed on the station id parsed from the player's current media item.
 */
package net.torlazo.radio.auto

import android.os.Bundle
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Session callback for Android Auto and other media browsers: hands browse, search, play and
 * resumption requests to [AutoMediaLibrary] over the current [snapshot], and runs the favourite
 * custom command ([AutoFavoriteAction]) against the station now playing.
 */
class RadioMediaLibraryCallback(
    private val labels: () -> AutoMediaLibrary.Labels,
    private val snapshot: () -> AutoMediaLibrary.Snapshot,
    private val onSelectStation: (String) -> Unit,
    private val onToggleFavorite: (String) -> Unit,
) : MediaLibraryService.MediaLibrarySession.Callback {

    /** The heart button for the station now playing; disabled while nothing is loaded. */
    fun favoriteButton(session: MediaSession): CommandButton {
        // A null id, whether nothing is loaded or the media id names no station, gives a button
        // that shows not-favourite and is disabled.
        val stationId = currentStationId(session)
        // Labels are read once here, so the add and remove texts come from the same Labels value.
        val currentLabels = labels()
        return AutoFavoriteAction.button(
            isFavorite = stationId != null && stationId in snapshot().favoriteIds,
            addLabel = currentLabels.favoriteAdd,
            removeLabel = currentLabels.favoriteRemove,
            enabled = stationId != null,
        )
    }

    override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): MediaSession.ConnectionResult {
        // The favourite command is added on top of the default session and library commands, so
        // controllers may send ACTION_TOGGLE_FAVORITE after connecting.
        val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
            .buildUpon()
            .add(AutoFavoriteAction.sessionCommand())
            .build()
        // The favourite button is part of the accepted connection, so a controller has it from the
        // moment it connects.
        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
            .setAvailableSessionCommands(sessionCommands)
            .setMediaButtonPreferences(listOf(favoriteButton(session)))
            .build()
    }

    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> =
        Futures.immediateFuture(LibraryResult.ofItem(AutoMediaLibrary.rootItem(labels()), params))

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // Paging is left to AutoMediaLibrary.children together with the parent id; the params are
        // passed back unchanged.
        val children = AutoMediaLibrary.children(parentId, snapshot(), labels(), page, pageSize)
        return Futures.immediateFuture(LibraryResult.ofItemList(children, params))
    }

    override fun onGetItem(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String,
    ): ListenableFuture<LibraryResult<MediaItem>> {
        // An id the library cannot find is answered with ERROR_BAD_VALUE rather than an empty
        // item.
        val item = AutoMediaLibrary.getItem(mediaId, snapshot(), labels())
            ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
        return Futures.immediateFuture(LibraryResult.ofItem(item, null))
    }

    override fun onSearch(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<Void>> {
        // The result count is announced at once; the browser then pages through onGetSearchResult.
        val count = AutoMediaLibrary.search(query, snapshot()).size
        session.notifySearchResultChanged(browser, query, count, params)
        return Futures.immediateFuture(LibraryResult.ofVoid())
    }

    override fun onGetSearchResult(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
        // The query runs again here over the snapshot of this moment, this time with page and
        // pageSize applied.
        val results = AutoMediaLibrary.search(query, snapshot(), page, pageSize)
        return Futures.immediateFuture(LibraryResult.ofItemList(results, params))
    }

    /**
     * If any item cannot be resolved, resolve returns an empty list, so nothing is added.
     */
    override fun onAddMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: List<MediaItem>,
    ): ListenableFuture<List<MediaItem>> = Futures.immediateFuture(resolve(mediaItems))

    /**
     * startIndex and startPositionMs are passed on as given; only the items go through resolve.
     */
    override fun onSetMediaItems(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
        Futures.immediateFuture(
            MediaSession.MediaItemsWithStartPosition(resolve(mediaItems), startIndex, startPositionMs),
        )

    override fun onPlaybackResumption(
        mediaSession: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Resumption starts at the first item with C.TIME_UNSET, which leaves the start position
        // to the player's default.
        val items = AutoMediaLibrary.resumptionMediaItems(snapshot())
        return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(items, 0, C.TIME_UNSET))
    }

    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle,
    ): ListenableFuture<SessionResult> {
        // Every other custom action is answered with ERROR_NOT_SUPPORTED.
        if (customCommand.customAction != AutoFavoriteAction.ACTION_TOGGLE_FAVORITE) {
            return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
        }
        // Toggling needs a station in the player; without one the command fails with
        // ERROR_INVALID_STATE and onToggleFavorite is not called.
        val stationId = currentStationId(session)
            ?: return Futures.immediateFuture(SessionResult(SessionError.ERROR_INVALID_STATE))
        onToggleFavorite(stationId)
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    /**
     * Items that already carry a stream address (the app's own controller, or the wake alarm with
     * its rewritten URL) pass through; the rest are resolved from the catalog, all or nothing. A
     * station resolved here (a pick in the car) becomes the selected station.
     */
    private fun resolve(requested: List<MediaItem>): List<MediaItem> {
        // One snapshot serves the whole list, so every item resolves against the same catalog.
        val snap = snapshot()
        val resolved = ArrayList<MediaItem>(requested.size)
        // Only the first item resolved from the catalog becomes the selection; for example, for
        // [item with URL, a, b], picked becomes the media id resolved for a.
        var picked: String? = null
        for (item in requested) {
            if (item.localConfiguration != null) {
                resolved.add(item)
                continue
            }
            // One unresolvable item empties the whole result, and because this return comes first,
            // onSelectStation is not called.
            val playable = AutoMediaLibrary.resolvePlayableItem(item, snap) ?: return emptyList()
            if (picked == null) picked = playable.mediaId
            resolved.add(playable)
        }
        // The selection is reported only after the whole list resolved, and not at all when every
        // item passed through.
        picked?.let(onSelectStation)
        return resolved
    }

    /**
     * Null when the player has no current item; otherwise AutoMediaIds decides whether the media
     * id names a station.
     */
    private fun currentStationId(session: MediaSession): String? =
        AutoMediaIds.parseStationId(session.player.currentMediaItem?.mediaId)
}
