package net.torlazo.radio.auto

import android.content.ComponentName
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.auto.AutoMediaIds.ROOT
import net.torlazo.radio.auto.AutoMediaIds.SECTION_ALL
import net.torlazo.radio.auto.AutoMediaIds.SECTION_COUNTRIES
import net.torlazo.radio.auto.AutoMediaIds.SECTION_FAVORITES
import net.torlazo.radio.auto.AutoMediaIds.SECTION_FOR_YOU
import net.torlazo.radio.auto.AutoMediaIds.SECTION_RECENTS
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.RadioPlaybackService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A MediaBrowser does the car's part against the app's own RadioPlaybackService. */
@RunWith(RobolectricTestRunner::class)
class AndroidAutoTest {
    private val host = PlaybackHost()
    private val prefs = host.container.userPreferencesRepository
    private val changedParents = mutableListOf<String>()
    private val browser: MediaBrowser = MediaBrowser.Builder(
        host.app,
        SessionToken(host.app, ComponentName(host.app, RadioPlaybackService::class.java)),
    ).setListener(object : MediaBrowser.Listener {
        override fun onChildrenChanged(browser: MediaBrowser, parentId: String, itemCount: Int, params: LibraryParams?) {
            changedParents += parentId
        }
    }).buildAsync().await()

    @After
    fun tearDown() {
        browser.release()
        host.close()
    }

    private fun <T> ListenableFuture<T>.await(): T {
        host.waitUntil("browser answer") { isDone }
        return get()
    }

    private fun children(parentId: String, page: Int = 0, size: Int = 10) =
        browser.getChildren(parentId, page, size, null).await().value!!.map { it.mediaId }

    private fun waitPlaying(id: String) = host.waitUntil("$id playing", steps = 800) {
        host.state.phase == PlaybackPhase.Playing && host.state.stationId == id
    }

    @Test
    fun browsesSearchesPlaysAndTogglesAFavouriteThroughTheService() {
        runBlocking { prefs.clearRecentStations() }
        host.waitUntil("library from the catalog, without recents") {
            children(SECTION_ALL).size == 3 && children(SECTION_RECENTS).isEmpty()
        }
        // The tree is the stand-in's catalog; no listening history yet, so no "For you" row.
        assertEquals(ROOT, browser.getLibraryRoot(null).await().value!!.mediaId)
        assertEquals(listOf(SECTION_FAVORITES, SECTION_RECENTS, SECTION_COUNTRIES, SECTION_ALL), children(ROOT))
        assertEquals(emptyList<String>(), children(SECTION_FAVORITES))
        assertEquals(listOf("station:stub-tone-c"), children(SECTION_ALL, page = 1, size = 2))
        assertEquals(listOf("CA", "NO", "SI").map(AutoMediaIds::country), children(SECTION_COUNTRIES))
        assertEquals(listOf("station:stub-tone-b"), children(AutoMediaIds.country("no")))
        assertEquals(listOf("station:stub-tone-a"), children(AutoMediaIds.category("jazz")))
        assertEquals("Stub Tone C", browser.getItem("station:stub-tone-c").await().value!!.mediaMetadata.title)
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("station:nope").await().resultCode)
        browser.search("rock", null).await()
        assertEquals(listOf("station:stub-tone-c"), browser.getSearchResult("rock", 0, 10, null).await().value!!.map { it.mediaId })

        // With nothing loaded the heart is disabled and its command has no station to act on.
        val toggle = AutoFavoriteAction.sessionCommand()
        assertFalse(browser.mediaButtonPreferences.single().isEnabled)
        assertNotEquals(SessionResult.RESULT_SUCCESS, browser.sendCustomCommand(toggle, Bundle.EMPTY).await().resultCode)

        // A pick in the car sends the bare browse item; a voice request sends only a query.
        browser.setMediaItem(MediaItem.Builder().setMediaId("station:stub-tone-b").build())
        browser.prepare()
        browser.play()
        waitPlaying("stub-tone-b")
        val request = MediaItem.RequestMetadata.Builder().setSearchQuery("rock").build()
        browser.setMediaItem(MediaItem.Builder().setRequestMetadata(request).build())
        waitPlaying("stub-tone-c")
        host.waitUntil("recents from the picks") { children(SECTION_RECENTS) == listOf("station:stub-tone-c", "station:stub-tone-b") }
        // An item that carries its own stream address (as the wake alarm's) is played as it is,
        // not resolved from the catalog (whose address for A now fails) nor selected.
        host.server.failingPaths += "/stream/stub-tone-a"
        browser.setMediaItem(MediaItem.Builder().setMediaId("stub-tone-a").setUri(host.server.streamUrl("stub-tone-b")).build())
        waitPlaying("stub-tone-a")

        // The heart marks the station now playing a favourite; browsers of the rows are told.
        listOf(SECTION_FAVORITES, SECTION_FOR_YOU).forEach { browser.subscribe(it, null).await() }
        changedParents.clear()
        assertEquals(SessionResult.RESULT_SUCCESS, browser.sendCustomCommand(toggle, Bundle.EMPTY).await().resultCode)
        host.waitUntil("rows changed") { changedParents.containsAll(listOf(SECTION_FAVORITES, SECTION_FOR_YOU)) }
        assertEquals(setOf("stub-tone-a"), runBlocking { prefs.preferences.first() }.favoriteIds)
        assertEquals(listOf("station:stub-tone-a"), children(SECTION_FAVORITES))
        host.waitUntil("filled heart") { browser.mediaButtonPreferences.single().icon == CommandButton.ICON_HEART_FILLED }

        // Play with nothing loaded resumes the selected station: C, the last one picked.
        browser.clearMediaItems()
        host.waitUntil("cleared") { browser.mediaItemCount == 0 }
        browser.play()
        waitPlaying("stub-tone-c")
    }

    @Test
    fun theCarsControllerConnectedBeforePlaybackSkipsToTheNextStation() {
        // The browser connected before anything played, as the car's does. The skip queue is the
        // favourites.
        runBlocking { listOf("stub-tone-a", "stub-tone-b").forEach { prefs.toggleFavorite(it) } }
        browser.setMediaItem(MediaItem.Builder().setMediaId("station:stub-tone-a").build())
        browser.prepare()
        browser.play()
        waitPlaying("stub-tone-a")
        browser.seekToNext()
        waitPlaying("stub-tone-b")
    }
}
