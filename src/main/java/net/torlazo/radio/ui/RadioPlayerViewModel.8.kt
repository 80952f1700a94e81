package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import net.torlazo.radio.alarm.WakeAlarmCoordinator
import net.torlazo.radio.data.CategoryOption
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.LanguageOption
import net.torlazo.radio.data.RecentlyPlayedRepository
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.data.health.StationHealthRepository
import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.FacetSnapshot
import net.torlazo.radio.data.search.StationFilterState
import net.torlazo.radio.data.search.StationSearchIndex
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.listening.ListeningHistoryRepository
import net.torlazo.radio.home.listening.ListeningSession
import net.torlazo.radio.playback.PlaybackController
import net.torlazo.radio.playback.SleepTimerManager
import net.torlazo.radio.visualizer.AudioVisualizerEngine

/**
 * The nullable collaborators default to null, so the ViewModel can be built with only the four
 * required dependencies.
 */
class RadioPlayerViewModel(
    private val stationRepository: StationRepository,
    private val preferencesRepository: UserPreferencesRepository,
    private val playbackController: PlaybackController,
    private val sleepTimerManager: SleepTimerManager,
    private val wakeAlarmCoordinator: WakeAlarmCoordinator? = null,
    private val audioVisualizerEngine: AudioVisualizerEngine? = null,
    private val recentlyPlayedRepository: RecentlyPlayedRepository? = null,
    private val listeningHistoryRepository: ListeningHistoryRepository? = null,
    private val stationHealthRepository: StationHealthRepository? = null
) : ViewModel() {

    /**
     * Mirrors the ViewModel constructor. The optional collaborators default to null and are passed
     * through unchanged.
     */
    class Factory(
        private val stationRepository: StationRepository,
        private val preferencesRepository: UserPreferencesRepository,
        private val playbackController: PlaybackController,
        private val sleepTimerManager: SleepTimerManager,
        private val wakeAlarmCoordinator: WakeAlarmCoordinator? = null,
        private val audioVisualizerEngine: AudioVisualizerEngine? = null,
        private val recentlyPlayedRepository: RecentlyPlayedRepository? = null,
        private val listeningHistoryRepository: ListeningHistoryRepository? = null,
        private val stationHealthRepository: StationHealthRepository? = null
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts supertypes such as ViewModel itself. The unchecked
            // cast holds because the returned instance is assignable to any such T.
            if (modelClass.isAssignableFrom(RadioPlayerViewModel::class.java)) {
                return RadioPlayerViewModel(
                    stationRepository = stationRepository,
                    preferencesRepository = preferencesRepository,
                    playbackController = playbackController,
                    sleepTimerManager = sleepTimerManager,
                    wakeAlarmCoordinator = wakeAlarmCoordinator,
                    audioVisualizerEngine = audioVisualizerEngine,
                    recentlyPlayedRepository = recentlyPlayedRepository,
                    listeningHistoryRepository = listeningHistoryRepository,
                    stationHealthRepository = stationHealthRepository
                ) as T
            }
            // Any unrelated ViewModel class is rejected rather than built with these dependencies.
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }

    /**
     * Browsing starts on the home section.
     */
    private val section = MutableStateFlow(CatalogSection.HOME)

    private var searchIndex = StationSearchIndex()

    private class BrowseDerived(
        val stations: List<RadioStation>,
        val prefs: UserPreferences,
        val section: CatalogSection,
        val query: String,
        val byId: Map<String, RadioStation>,
        val searchIndex: StationSearchIndex,
        val countries: List<CountryOption>,
        val categories: List<CategoryOption>,
        val languages: List<LanguageOption>,
        val allStationsSorted: List<RadioStation>,
        val scopedStationsSorted: List<RadioStation>,
        val scopedStationCount: Int,
        val availableCountryOptions: List<CountryOption>,
        val favoriteStations: List<RadioStation>,
        val filterState: StationFilterState,
        val facets: FacetSnapshot,
        val visible: List<RadioStation>,
        val queue: List<RadioStation>
    )

    /**
     * Snapshot of every input the home-screen composition reads, with a cheap [stableKey] that summarizes them.
     */
    internal data class HomeComposeInputs(
        val scopedStations: List<RadioStation>,
        val fullStations: List<RadioStation>,
        val favoriteIds: List<String>,
        val recentIds: List<String>,
        val quickStationIds: List<String>,
        val nowPlayingId: String?,
        val isPlaying: Boolean,
        val lastStationId: String?,
        val personalize: Boolean,
        val history: List<ListeningSession>
    ) {
        /**
         * Builds a key from the station lists' size and identities, the id lists, playback state, the last history
         * entry and the current [TimeContext]. Station lists are keyed by identity, not by contents.
         */
        fun stableKey(): String {
            val scopedSize = scopedStations.size
            // Keyed by list identity, not contents: a new list with equal stations changes the
            // key. A list changed in place keeps it unless its size (line above) also changes.
            val scopedIds = System.identityHashCode(scopedStations)
            val fullIds = System.identityHashCode(fullStations)
            val favIds = favoriteIds
            val recent = recentIds
            val quickIds = quickStationIds
            val nowId = nowPlayingId
            val playing = isPlaying
            val lastId = lastStationId
            val personalizeFlag = personalize
            val historySize = history.size
            // History changes are caught only through its size and the last entry's end time. An
            // edit to an earlier session leaves the key unchanged.
            val lastEnd = history.lastOrNull()?.endedAtMs
            // Read from the clock and system zone on every call, so the key can change between two
            // calls with identical inputs once the current TimeContext moves on.
            val nowBucket = TimeContext.at(System.currentTimeMillis(), ZoneId.systemDefault())
            // The key relies on each element's toString. The id lists print their contents, and a
            // null id prints as "null".
            return listOf(
                scopedSize,
                scopedIds,
                fullIds,
                favIds,
                recent,
                quickIds,
                nowId,
                playing,
                lastId,
                personalizeFlag,
                historySize,
                lastEnd,
                nowBucket
            ).toString()
        }
    }

    private companion object

}
