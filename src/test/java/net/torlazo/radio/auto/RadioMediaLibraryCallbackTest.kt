package net.torlazo.radio.auto

import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.SessionResult
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import java.util.concurrent.TimeUnit
import net.torlazo.radio.data.model.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A MediaBrowser does the car's part against a MediaLibrarySession built around the callback. */
@RunWith(RobolectricTestRunner::class)
class RadioMediaLibraryCallbackTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun station(id: String, name: String, cc: String, tag: String) = RadioStation(
        id, name, "https://radio.example/$id.mp3", null, null, null, cc, null, listOf(tag), "mp3", 128, true,
    )

    private var snapshot = AutoMediaLibrary.Snapshot(
        stations = listOf(station("a", "Alpha Jazz", "SI", "jazz"), station("b", "Beta News", "NO", "news"), station("c", "Gamma Rock", "CA", "rock")),
        favoriteIds = setOf("b"),
        recentIds = listOf("c", "a"),
        selectedStationId = "c",
    )
    private val selected = mutableListOf<String>()
    private val toggled = mutableListOf<String>()
    private val callback = RadioMediaLibraryCallback({ AutoMediaLibrary.Labels() }, { snapshot }, { selected += it }, { toggled += it })
    private val player = ExoPlayer.Builder(context).build()
    private val session = MediaLibrarySession.Builder(context, player, callback).build()
    private val browser = MediaBrowser.Builder(context, session.token).buildAsync().await()

    @After
    fun tearDown() {
        browser.release()
        session.release()
        player.release()
    }

    private fun <T> ListenableFuture<T>.await(): T {
        repeat(100) { if (!isDone) shadowOf(Looper.getMainLooper()).idle() }
        return get(1, TimeUnit.SECONDS)
    }

    /** Lets the browser's commands reach the session and its player. */
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun ids(result: LibraryResult<out List<MediaItem>>) = result.value!!.map { it.mediaId }

    @Test
    fun browsesSearchesAndLooksUpItems() {
        assertEquals(AutoMediaIds.ROOT, browser.getLibraryRoot(null).await().value!!.mediaId)
        // No "For you" ids, so the root lists four sections.
        assertEquals(
            listOf(AutoMediaIds.SECTION_FAVORITES, AutoMediaIds.SECTION_RECENTS, AutoMediaIds.SECTION_COUNTRIES, AutoMediaIds.SECTION_ALL),
            ids(browser.getChildren(AutoMediaIds.ROOT, 0, 10, null).await()),
        )
        assertEquals(listOf("station:b"), ids(browser.getChildren(AutoMediaIds.SECTION_FAVORITES, 0, 10, null).await()))
        assertEquals(listOf("station:c", "station:a"), ids(browser.getChildren(AutoMediaIds.SECTION_RECENTS, 0, 10, null).await()))
        assertEquals(listOf("station:c"), ids(browser.getChildren(AutoMediaIds.SECTION_ALL, 1, 2, null).await()))
        assertEquals(listOf("station:b"), ids(browser.getChildren(AutoMediaIds.country("no"), 0, 10, null).await()))
        assertEquals(listOf("station:a"), ids(browser.getChildren(AutoMediaIds.category("jazz"), 0, 10, null).await()))

        assertEquals("Gamma Rock", browser.getItem("station:c").await().value!!.mediaMetadata.title)
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("station:zz").await().resultCode)

        assertEquals(LibraryResult.RESULT_SUCCESS, browser.search("news", null).await().resultCode)
        assertEquals(listOf("station:b"), ids(browser.getSearchResult("news", 0, 10, null).await()))
    }

    @Test
    fun playsByIdOrQueryPassesStreamItemsThroughAndResumes() {
        // A bare browse item is resolved to a playable one and selected.
        browser.setMediaItem(MediaItem.Builder().setMediaId("station:a").build())
        settle()
        assertEquals("a", player.currentMediaItem!!.mediaId)
        assertEquals("https://radio.example/a.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())

        browser.setMediaItem(MediaItem.Builder().setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery("gamma").build()).build())
        settle()
        assertEquals("c", player.currentMediaItem!!.mediaId)
        assertEquals(listOf("a", "c"), selected)

        // The wake alarm's item carries its own stream address and is neither resolved nor selected.
        browser.setMediaItem(MediaItem.Builder().setMediaId("a").setUri("http://127.0.0.1:1/alarm").build())
        settle()
        assertEquals("http://127.0.0.1:1/alarm", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(listOf("a", "c"), selected)

        // Play with nothing loaded resumes the selected station.
        browser.clearMediaItems()
        browser.play()
        settle()
        assertEquals("c", player.currentMediaItem?.mediaId)
    }

    @Test
    fun heartButtonTogglesTheStationNowPlaying() {
        val heart = browser.mediaButtonPreferences.single()
        assertEquals(AutoFavoriteAction.ACTION_TOGGLE_FAVORITE, heart.sessionCommand!!.customAction)
        assertFalse(heart.isEnabled)
        // With nothing loaded the command has no station to act on.
        val command = AutoFavoriteAction.sessionCommand()
        assertNotEquals(SessionResult.RESULT_SUCCESS, browser.sendCustomCommand(command, Bundle.EMPTY).await().resultCode)

        player.setMediaItem(MediaItem.Builder().setMediaId("b").setUri("https://radio.example/b.mp3").build())
        val favorite = callback.favoriteButton(session)
        assertTrue(favorite.isEnabled)
        assertEquals(CommandButton.ICON_HEART_FILLED to "Remove from favorites", favorite.icon to favorite.displayName)
        assertEquals(SessionResult.RESULT_SUCCESS, browser.sendCustomCommand(command, Bundle.EMPTY).await().resultCode)
        assertEquals(listOf("b"), toggled)

        snapshot = snapshot.copy(favoriteIds = emptySet())
        assertEquals(CommandButton.ICON_HEART_UNFILLED, callback.favoriteButton(session).icon)
    }
}
