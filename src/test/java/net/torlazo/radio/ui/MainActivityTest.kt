/*
 * Drives MainActivity end to end under Robolectric on a fixed 411 by 891 dp screen, using a
 * PlaybackHost that supplies the app container, a server for the catalog and streams, and a wait
 * that polls a condition. Each test finds nodes by test tag, text or content description, acts on
 * them, and then waits on the UI tree, the preferences store or the host's playback state, so no
 * check depends on a single frame. The host is built in a field initializer and closed after every
 * test. The helpers refer to the catalog's three stations a, b and c through their "stub-tone-"
 * ids.
 */
package net.torlazo.radio.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.MainActivity
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.UserPlaybackIntent
import net.torlazo.radio.playback.UserPlaybackIntent.Paused
import net.torlazo.radio.playback.UserPlaybackIntent.Stopped
import net.torlazo.radio.playback.UserPlaybackIntent.WantPlaying
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import net.torlazo.radio.userPreferencesDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The phone app's jobs driven from MainActivity, with the catalog from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /** Built before the rule launches the activity; each test starts from an empty preferences store, as a new install. */
    private val host = PlaybackHost().apply {
        // Clearing runs before the migration so the migration sees an empty store; runBlocking
        // keeps construction waiting until both suspend calls finish.
        runBlocking {
            app.userPreferencesDataStore.edit { it.clear() }
            container.userPreferencesRepository.ensureStationCountryOnboardingMigration()
        }
    }
    /**
     * Tests write onboarding completion through this repository and read stored countries and
     * favourites straight from it, without going through the UI.
     */
    private val prefs = host.container.userPreferencesRepository

    /**
     * Launches MainActivity for each test and provides the semantics finders that the helpers
     * below wrap.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = host.close()

    /**
     * what labels the wait, and stepMs sets how often the condition is polled: 50 ms by default
     * and 200 ms for the error wait.
     */
    private fun await(what: String, stepMs: Long = 50, condition: () -> Boolean) = host.waitUntil(what, stepMs = stepMs, done = condition)
    private fun node(m: SemanticsMatcher) = compose.onNode(m)
    /**
     * Returns false instead of throwing when nothing matches, so it can serve as a polling
     * condition inside await.
     */
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun click(tag: String) = node(hasTestTag(tag)).performClick()
    private fun row(id: String) = node(hasTestTag("station_row_stub-tone-$id"))
    /**
     * An exact set check: each of a, b and c must be shown exactly when it is listed. For example,
     * rows("b") holds only when b's row is present and the rows for a and c are absent, and rows()
     * means no rows at all. Order is not checked.
     */
    private fun rows(vararg ids: String) = listOf("a", "b", "c").all { has(hasTestTag("station_row_stub-tone-$it")) == it in ids }
    /**
     * A smaller top means the row sits higher on screen; the sort test compares rows this way.
     */
    private fun top(id: String) = row(id).getBoundsInRoot().top
    /**
     * A null id matches on intent alone, which the checks use after a stop.
     */
    private fun intent(id: String?, intent: UserPlaybackIntent) = host.state.userIntent == intent && (id == null || host.state.stationId == "stub-tone-$id")
    /**
     * Limits the match to nodes inside the mini player, so a node with the same description
     * elsewhere on screen is not picked up.
     */
    private fun inMini(m: SemanticsMatcher) = m and hasAnyAncestor(hasTestTag("mini_player"))

    /** Setup already done, as for a returning user: the Stations tab lists the catalog. */
    private fun openStations() {
        // Marking onboarding complete with the defaults skips the first-run country screen; the
        // wait below expects all three rows under these defaults.
        runBlocking { prefs.completeStationCountryOnboarding(StationCountryPreferences.DEFAULT) }
        click("tab_stations")
        await("catalog rows") { rows("a", "b", "c") }
    }

    /**
     * Each tap waits until the host records a play request for that station, so the next step
     * starts from a known state.
     */
    private fun tap(id: String) {
        row(id).performClick()
        await("$id requested") { intent(id, WantPlaying) }
    }

    @Test
    fun firstRunSetupChoosesCountriesAndTheStationsTabListsTheirStations() {
        // A new install opens on the player; the Stations tab asks for countries before the catalog.
        node(hasTestTag("player_screen")).assertIsDisplayed()
        click("tab_stations")
        await("setup") { has(hasTestTag("first_run_countries_screen")) }
        // While setup is showing, the catalog screen must not be composed at all.
        node(hasTestTag("stations_screen")).assertDoesNotExist()
        click("first_run_add_more")
        node(hasText("Norway", substring = true)).performClick()
        node(hasText("Canada", substring = true)).performClick()
        click("country_apply")
        click("first_run_continue")
        // Only b and c are listed, so a is outside Norway and Canada.
        await("catalog of the chosen countries") { rows("b", "c") }
        // The picks are stored as country codes, not display names.
        assertEquals(setOf("NO", "CA"), runBlocking { prefs.preferences.first().stationCountryPreferences.selectedCountries })
    }

    @Test
    fun searchNarrowsTheCatalog() {
        openStations()
        // Before any search, the count label covers the whole three-station catalog.
        node(hasText("3 stations")).assertIsDisplayed()
        node(hasTestTag("search")).performTextInput("news")
        await("narrowed") { rows("b") }
        node(hasContentDescription("Clear search")).performClick()
        await("all again") { rows("a", "b", "c") }
        node(hasTestTag("search")).performTextInput("zzz")
        // An unmatched query shows the empty-search message rather than an empty list.
        await("no match") { has(hasText("No stations match your search.")) }
    }

    @Test
    fun countryAndBrowseFiltersAndSortNarrowAndOrderTheCatalog() {
        openStations()
        click("country_filter_chip")
        click("country_option_NO")
        click("country_filter_apply")
        // The Norway filter leaves only b, and the chip then shows the country name.
        await("Norway only") { rows("b") && has(hasText("Norway")) }
        click("country_filter_chip")
        node(hasText("Clear filter")).performClick()
        click("country_filter_apply")
        // Clearing the country filter and applying restores all three countries.
        await("all countries") { rows("a", "b", "c") }

        click("open_filters")
        // The chip match is limited to the filter sheet because the substring "Rock" could also
        // match text elsewhere.
        val rock = hasText("Rock", substring = true) and hasAnyAncestor(hasTestTag("browse_filter_sheet"))
        node(rock).performClick()
        await("rock only") { rows("c") }
        // A second click turns Rock off again, so the sort check below sees all three stations.
        node(rock).performClick()
        click("sort_NameDesc")
        node(hasText("Close")).performClick()
        // With NameDesc, c sits above b and b above a, judged by bounds rather than tree order.
        await("Z to A") { rows("a", "b", "c") && top("c") < top("b") && top("b") < top("a") }
    }

    @Test
    fun playPauseStopSkipAndRetryFromThePlayerControls() {
        openStations()
        tap("a")
        // After tapping a and then b, b is current and both appear in recents.
        tap("b")
        val pause = inMini(hasContentDescription("Pause"))
        await("pause offered") { has(pause) }
        node(pause).performClick()
        await("paused") { intent("b", Paused) }

        // The mini player opens the player; recents (B, A) make the skip queue.
        click("mini_player")
        click("player_play_pause")
        await("resumed") { intent("b", WantPlaying) }
        // From b, next goes to a and previous comes back to b.
        click("player_next")
        await("next") { intent("a", WantPlaying) }
        click("player_previous")
        await("previous") { intent("b", WantPlaying) }
        click("player_stop")
        // The id is ignored here; only the stopped intent is checked.
        await("stopped") { intent(null, Stopped) }

        // A 503 is retried without end; a gone stream (404) ends in an error that offers Retry.
        host.server.failingStatus = 404
        // Only c's stream path fails with the status set just above; the catalog and the other
        // streams still serve normally.
        host.server.failingPaths += "/stream/stub-tone-c"
        click("tab_stations")
        tap("c")
        click("tab_player")
        // Polls every 200 ms instead of 50 while the player works its way to the terminal phase.
        await("terminal error", stepMs = 200) { host.state.phase == PlaybackPhase.TerminalError }
        // The failure is cleared before Retry so the retried request can succeed.
        host.server.failingPaths.clear()
        click("player_retry")
        // Here the stream plays in bursts (fake looper time, real streaming): the player's own
        // record shows C played.
        val events = host.container.playbackDiagnostics.events
        await("C playing after retry") { events.value.any { it.type == PlaybackDiagnosticEventType.PLAYING && it.stationId == "stub-tone-c" } }
        // After the retry, the user intent is still a play request, not Stopped.
        assertEquals(WantPlaying, host.state.userIntent)
    }

    @Test
    fun favouriteToggledOnARowShowsOnTheFavoritesTab() {
        openStations()
        node(hasContentDescription("Add Stub Tone B to favorites")).performClick()
        // The favourite is checked in the stored preferences, not only in the UI.
        await("favourite saved") { runBlocking { prefs.preferences.first().favoriteIds } == setOf("stub-tone-b") }
        click("tab_favorites")
        await("favourites tab") { rows("b") }
        node(hasContentDescription("Remove Stub Tone B from favorites")).performClick()
        // Removing the only favourite leaves the tab showing its empty message.
        await("unfavourited") { has(hasText("No favorites yet")) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun textWithNoColourOfItsOwnDrawsLightOnTheDarkPage() {
        // No onboarding is needed; the Favorites tab shows its title either way.
        click("tab_favorites")
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread into a bitmap the same size as the window's decor view.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The brightest pixel of the Favorites title, as drawn on the window.
        val box = node(hasText("Favorites") and hasAnyAncestor(hasTestTag("favorites_screen"))).fetchSemanticsNode().boundsInWindow
        // Brightness is the sum of the red, green and blue channels, from 0 to 765, taken as the
        // maximum over every pixel in the title's window bounds.
        val brightest = (box.left.toInt() until box.right.toInt()).maxOf { x ->
            (box.top.toInt() until box.bottom.toInt()).maxOf { y -> bitmap.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) } }
        }
        // 600 means near white: pure white scores 765 and passes, while mid grey (128 per channel)
        // scores 384 and fails.
        assertTrue("brightest pixel $brightest", brightest > 600)
    }

    @Test
    fun recentlyPlayedListsStationsAndTracksAndClearsThem() {
        // The stream reports "Artist - Title" metadata, and the wait below expects only "Feeling
        // Good" as the recorded title.
        host.server.streamTitle = "Nina Simone - Feeling Good"
        openStations()
        tap("a")
        val history = host.container.recentlyPlayedRepository.history
        await("track recorded") { history.value.any { it.title == "Feeling Good" } }
        // The Stop button is taken from the mini player specifically.
        node(inMini(hasContentDescription("Stop"))).performClick()
        await("stopped") { intent("a", Stopped) }

        click("tab_recently_played")
        node(hasContentDescription("Feeling Good", substring = true)).assertIsDisplayed()
        await("recent station") { rows("a") }
        val confirm = hasText("Clear") and hasAnyAncestor(isDialog())
        // Excluding the tagged stations button picks the other clickable "Clear", which clears the
        // played tracks.
        node(hasText("Clear") and hasClickAction() and !hasTestTag("clear_recent_stations")).performClick()
        node(confirm).performClick()
        // Both the screen and the repository's history must be empty.
        await("tracks cleared") { has(hasText("No tracks played yet")) && history.value.isEmpty() }
        click("clear_recent_stations")
        node(confirm).performClick()
        // After the second clear, no station rows remain.
        await("stations cleared") { has(hasText("Nothing played yet")) && rows() }
    }
}
