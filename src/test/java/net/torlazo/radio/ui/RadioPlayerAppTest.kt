/*
 * Composes RadioPlayerApp directly in a plain ComponentActivity, using a RadioPlayerViewModel that
 * its Factory builds from the PlaybackHost container. Tests drive the app partly through the UI
 * (back presses) and mostly by calling view-model handlers directly. They then wait on uiState or
 * on the host's playback state. Onboarding is completed before composition, so the catalog is
 * available without going through first-run setup.
 */
package net.torlazo.radio.ui

import androidx.activity.ComponentActivity
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.UserPlaybackIntent
import net.torlazo.radio.ui.theme.RadioPlayerTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone shell with the view model the Factory makes from the app's container, catalog from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RadioPlayerAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Each test instance gets its own host, closed after the test.
     */
    private val host = PlaybackHost()

    @After
    fun tearDown() = host.close()

    /** The host steps the main looper, which runs the UI, the view model and the player's callbacks. */
    private fun await(what: String, condition: () -> Boolean) =
        host.waitUntil(what, done = condition)

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    private fun showApp(): RadioPlayerViewModel {
        val container = host.container
        runBlocking { container.userPreferencesRepository.completeStationCountryOnboarding(StationCountryPreferences.DEFAULT) }
        // The Factory receives the container's repositories and controllers and creates the view
        // model through the standard create(Class) call.
        val viewModel = RadioPlayerViewModel.Factory(
            container.stationRepository,
            container.userPreferencesRepository,
            container.playbackController,
            container.sleepTimerManager,
            container.wakeAlarmCoordinator,
            container.audioVisualizerEngine,
            container.recentlyPlayedRepository,
            container.listeningHistoryRepository,
            container.stationHealthRepository,
        ).create(RadioPlayerViewModel::class.java)
        compose.setContent {
            RadioPlayerTheme {
                // The window size class is computed from the same 411 by 891 dp size that
                // MainActivityTest's qualifiers set.
                RadioPlayerApp(viewModel, WindowSizeClass.calculateFromSize(DpSize(411.dp, 891.dp)))
            }
        }
        return viewModel
    }

    @Test
    fun backClosesTheDetailThenReturnsToTheStationsTab() {
        val viewModel = showApp()
        // The detail is opened by id, so the catalog must finish loading first.
        await("catalog") { viewModel.uiState.value.allStations.isNotEmpty() }

        compose.onNodeWithTag("player_screen").assertIsDisplayed()
        // View-model handlers and the back dispatcher are called on the UI thread.
        compose.runOnUiThread { viewModel.onOpenStationDetailById("stub-tone-a") }
        compose.onNodeWithTag("station_detail_screen").assertIsDisplayed()
        // The first back press closes the detail and returns to the player.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("station_detail_screen").assertDoesNotExist()
        compose.onNodeWithTag("player_screen").assertIsDisplayed()
        // A second back press from the player lands on the Stations tab.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("stations_screen").assertIsDisplayed()
    }

    @Test
    fun browseStateFollowsSearchSectionsFiltersAndQueue() {
        val viewModel = showApp()
        fun state() = viewModel.uiState.value
        await("catalog") { state().allStations.size == 3 }

        // The typed query ranks and filters only after its debounce.
        viewModel.onSearchInputChange("tone b")
        // The raw input updates at once, while debouncedQuery lags behind it.
        assertEquals("tone b", state().searchInput)
        // Ranking puts b first for "tone b".
        await("search") { state().debouncedQuery == "tone b" && state().visibleStations.first().id == "stub-tone-b" }
        viewModel.onSearchInputChange("zzz")
        await("no match") { state().isEmptySearch }
        // The search is cleared so the section checks below see the whole catalog.
        viewModel.onSearchInputChange("")

        // Countries with none chosen lists nothing (the picker shows); a pick narrows to it.
        viewModel.onSectionSelected(CatalogSection.Countries)
        // The country section with nothing chosen lists no stations.
        await("country picker") { state().section == CatalogSection.Countries && state().visibleStations.isEmpty() }
        viewModel.onCountrySelected("NO")
        await("one country") { state().visibleStations.map { it.id } == listOf("stub-tone-b") }
        viewModel.onClearCountryFilter()
        viewModel.onSectionSelected(CatalogSection.All)
        viewModel.onSortModeSelected(StationSortMode.NameDesc)
        // Only a non-default sort remains set, and it still counts as an active browse filter;
        // NameDesc puts c first.
        await("sorted") { state().hasActiveBrowseFilters && state().visibleStations.first().id == "stub-tone-c" }
        // Resetting the filters stops them from narrowing the queue checks that follow.
        viewModel.onResetBrowseFilters()

        // Favourites make the skip queue; skipping wraps and plays through the same path as a tap.
        viewModel.onToggleFavorite("stub-tone-a")
        viewModel.onToggleFavorite("stub-tone-c")
        // Two favourites are enough to make skipping possible.
        await("queue") { state().canSkipStations }
        viewModel.onStationClick("stub-tone-c")
        // A play request also raises the notification-permission flag.
        await("c requested") { state().playback.stationId == "stub-tone-c" && state().needsNotificationPermission }
        viewModel.onSkipNext()
        // In the favourites queue a, c, next from c wraps to a; this is checked on the host's
        // state, not on uiState.
        await("a after c") { host.state.stationId == "stub-tone-a" && host.state.userIntent == UserPlaybackIntent.WantPlaying }
        // Play/pause pauses once the stream is loading (while connecting it plays).
        await("a loading") { host.state.phase in setOf(PlaybackPhase.Preparing, PlaybackPhase.Buffering, PlaybackPhase.Playing) }
        // Play/pause is pressed only once a is preparing, buffering or playing, so it pauses.
        viewModel.onPlayPause()
        await("paused") { host.state.userIntent == UserPlaybackIntent.Paused }
    }
}
