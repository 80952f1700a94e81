/*
 * Drives the whole TV shell through user jobs with d-pad keys, clicks and text input. It uses
 * helpers inherited from TvShellTest and then checks the screen's semantics nodes or the station
 * the playback host has selected. Stored data such as favourites or presets is written through the
 * user preferences repository before the screen reads it. Selection changes are awaited with
 * host.waitUntil instead of being asserted at once.
 */
package net.torlazo.radio.tv.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV app's browsing jobs: home, catalog grids, favourites, recents, search, player, quick bar, deep links. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvBrowseJobsTest : TvShellTest() {
    /**
     * Read through the host's container on each access.
     */
    private val prefs get() = host.container.userPreferencesRepository

    @Test
    fun homeShowsRowsAndBrowseTiles() {
        // settle first so Home has composed before its rows are inspected.
        settle()
        // D-pad down through the rows brings each into view.
        val seen = mutableSetOf<String>()
        // Each title is looked for on every step before Down is pressed. Fetching nodes instead of
        // asserting lets a row that is not yet composed pass until it scrolls in.
        repeat(4) {
            listOf("Countries", "Categories").filter { t ->
                compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
            }.let(seen::addAll)
            press(Key.DirectionDown)
        }
        // Both titles must have been composed at some step of the walk.
        assertEquals(setOf("Countries", "Categories"), seen)
        scrollTo(hasText("All stations"))
    }

    @Test
    fun browseTilesOpenStationsByCountryAndCategory() {
        settle()
        // Entering a tile row lands on its first tile (Canada, Norway, Slovenia: same counts, by name).
        scrollTo(hasText("Slovenia"))
        // requestFocus enters the row on its first tile, Canada, and two presses right reach
        // Slovenia, third by name.
        compose.onNodeWithText("Slovenia").requestFocus()
        repeat(2) { press(Key.DirectionRight) }
        enter(compose.onNodeWithText("Slovenia").assertIsFocused())
        // The grid opens with focus on its first card.
        compose.onNodeWithContentDescription("Stub Tone A, Slovenia · Jazz", substring = true).assertIsFocused()
        // Stub Tone B is a Norway station, so the Slovenia grid must not list it.
        compose.onNodeWithContentDescription("Stub Tone B", substring = true).assertDoesNotExist()

        // Categories (Jazz, News, Rock): the second tile lists the news station only.
        back()
        scrollTo(hasText("News"))
        compose.onNodeWithText("News").requestFocus()
        // Focus enters on Jazz, the first tile, and one press right reaches News.
        press(Key.DirectionRight)
        enter(compose.onNodeWithText("News").assertIsFocused())
        compose.onNodeWithContentDescription("Stub Tone B, Norway · News", substring = true).assertExists()
        // The Jazz station must be absent from the News grid.
        compose.onNodeWithContentDescription("Stub Tone A", substring = true).assertDoesNotExist()
    }

    @Test
    fun favouritesAndRecentsPlayTheirStations() {
        openTab("Favorites")
        compose.onNodeWithText("No favorites yet").assertExists()
        // A favourite written through the repository appears after a settle, without reopening the
        // tab.
        runBlocking { prefs.toggleFavorite("stub-tone-b") }
        settle()
        enter("Stub Tone B, Norway · News", substring = true)
        host.waitUntil("favourite selected") { host.state.stationId == "stub-tone-b" }
        // Playing the favourite also puts it on the Recent tab.
        openTab("Recent")
        compose.onNodeWithContentDescription("Stub Tone B, Norway · News", substring = true).assertExists()
    }

    @Test
    fun recentlyPlayedTrackPlaysItsStation() {
        // The stream title has the form "artist - title". The app splits it, as the checks for
        // "Feeling Good" and "Feeling Good by Nina Simone" show.
        host.server.streamTitle = "Nina Simone - Feeling Good"
        host.playAndWait("stub-tone-a")
        host.waitUntil("track recorded") { host.container.recentlyPlayedRepository.history.value.any { it.title == "Feeling Good" } }
        // Another station plays first, so picking the track must switch playback back to Stub Tone
        // A.
        select("stub-tone-b")
        openTab("Recent")
        enter("Recently played tracks", substring = true)
        enter("Feeling Good by Nina Simone on Stub Tone A", substring = true)
        host.waitUntil("track's station selected") { host.state.stationId == "stub-tone-a" }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recentTrackRowKeepsItsTimeOnOneLine() {
        host.server.streamTitle = "Nina Simone - Feeling Good"
        host.playAndWait("stub-tone-a")
        host.waitUntil("track recorded") { host.container.recentlyPlayedRepository.history.value.isNotEmpty() }
        openTab("Recent")
        compose.onNodeWithContentDescription("Recently played tracks", substring = true).performClick()
        settle()
        // Measured as drawn (native graphics), the row's time (its text with a colon) keeps one line.
        val layout = mutableListOf<TextLayoutResult>()
        // useUnmergedTree reaches the time's own text node rather than the row's merged
        // description. The semantics action hands its layout to the lambda, which stores it.
        compose.onAllNodesWithText(":", substring = true, useUnmergedTree = true).onFirst()
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        // single() also fails if the action produced no layout or more than one.
        assertEquals(1, layout.single().lineCount)
    }

    @Test
    fun searchFindsAndPlaysAStation() {
        openTab("Search")
        compose.onNodeWithText("Type to search for stations.").assertExists()
        // The search field is found by its set-text action, not by a label.
        compose.onNode(hasSetTextAction()).performTextInput("Stub Tone C")
        settle()
        // The heading is matched by prefix because its text goes on past "Results (".
        compose.onNodeWithText("Results (", substring = true).assertExists()
        enter("Stub Tone C, Canada · Rock", substring = true)
        host.waitUntil("result selected") { host.state.stationId == "stub-tone-c" }
    }

    @Test
    fun playerQuickStationPlays() {
        runBlocking {
            // Stations on presets lead the row under their digits: start without presets.
            prefs.preferences.first().numberPresets.keys.forEach { prefs.removeNumberPreset(it) }
            // C becomes a favourite before A is selected, and the test then expects C among the
            // quick stations.
            prefs.toggleFavorite("stub-tone-c")
        }
        select("stub-tone-a")
        openTab("Player")
        compose.onNodeWithText("Quick stations").assertExists()
        enter("Stub Tone C")
        host.waitUntil("quick station selected") { host.state.stationId == "stub-tone-c" }
    }

    @Test
    fun quickPlayerBarShowsWhereAllowed() {
        settle()
        // Before any station is selected, the quick bar is absent.
        compose.onNodeWithContentDescription("Open player").assertDoesNotExist()
        select("stub-tone-a")
        compose.onNodeWithContentDescription("Open player").assertExists()
        openTab("Settings")
        // The bar stays hidden on the Settings tab.
        compose.onNodeWithContentDescription("Open player").assertDoesNotExist()
        back()
        enter("Add to favorites")
        // favoriteIds must equal exactly {stub-tone-a}: the one click saved only the playing
        // station.
        host.waitUntil("favourite saved") { runBlocking { prefs.preferences.first().favoriteIds } == setOf("stub-tone-a") }
        enter("Open player")
        // "Ambient mode" marks the player screen, where the bar is hidden again.
        compose.onNodeWithContentDescription("Ambient mode").assertExists()
        compose.onNodeWithContentDescription("Open player").assertDoesNotExist()
    }

    @Test
    fun deepLinkPlaysItsStation() {
        settle()
        // The link has the same shape the home channel publishes for each program.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("radioplayer://play/station/stub-tone-b?source=tv_home"))
        // The launch intent is kept so the finally block can put it back.
        val launch = compose.activity.intent
        try {
            // TvActivity is singleTask: a link while it runs arrives through onNewIntent.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, link)
            host.waitUntil("linked station selected") { host.state.stationId == "stub-tone-b" }
            settle()
            compose.onNodeWithContentDescription("Ambient mode").assertExists()
        } finally {
            // The activity keeps the link as its intent; ActivityScenario knows it by the launch
            // intent and would not see it close.
            compose.activity.intent = launch
        }
    }
}
