package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import java.util.HashSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.torlazo.radio.alarm.WakeAlarmCoordinator
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.RecentlyPlayedRepository
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.data.health.StationHealthRepository
import net.torlazo.radio.data.health.StationHealthState
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.report.StationReportRequest
import net.torlazo.radio.data.search.StationSearchIndex
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionComposer
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.listening.ListeningHistoryRepository
import net.torlazo.radio.home.profile.LocalListeningProfile
import net.torlazo.radio.home.recommend.StationHealthClass
import net.torlazo.radio.playback.PlaybackController
import net.torlazo.radio.playback.SleepTimerManager
import net.torlazo.radio.tv.visualizer.TvVisualizerAutoInterval
import net.torlazo.radio.tv.visualizer.TvVisualizerInfoMode
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode
import net.torlazo.radio.visualizer.AudioReactiveFrame
import net.torlazo.radio.visualizer.AudioVisualizerEngine
import net.torlazo.radio.visualizer.VisualizerFrame

class RadioPlayerViewModel(
    private val stationRepository: StationRepository,
    preferencesRepository: UserPreferencesRepository,
    private val playbackController: PlaybackController,
    private val sleepTimerManager: SleepTimerManager,
    private val wakeAlarmCoordinator: WakeAlarmCoordinator? = null,
    audioVisualizerEngine: AudioVisualizerEngine? = null,
    recentlyPlayedRepository: RecentlyPlayedRepository? = null,
    listeningHistoryRepository: ListeningHistoryRepository? = null,
    stationHealthRepository: StationHealthRepository? = null,
) : ViewModel() {

    /**
     * Without an engine this falls back to a flow that stays Idle forever.
     */
    val visualizerFrame: StateFlow<VisualizerFrame> =
        audioVisualizerEngine?.frame
            ?: MutableStateFlow(VisualizerFrame.Idle).asStateFlow()

    /**
     * Same Idle-only fallback as visualizerFrame when no engine is present.
     */
    val audioReactiveFrame: StateFlow<AudioReactiveFrame> =
        audioVisualizerEngine?.audioReactiveFrame
            ?: MutableStateFlow(AudioReactiveFrame.Idle).asStateFlow()

    // ---- device-local personalized home / usage profile -------
    private val preferencesRepository = preferencesRepository
    private val listeningHistoryRepository = listeningHistoryRepository
    private val stationHealthRepository = stationHealthRepository

    val numberPresets: StateFlow<Map<Int, String>> = preferencesRepository.numberPresets
    val ambientAutoStartSeconds: StateFlow<Int> = preferencesRepository.ambientAutoStartSeconds
    val visualizerPresetId: StateFlow<String> = preferencesRepository.tvVisualizerPresetId
    val visualizerPresetMode: StateFlow<TvVisualizerPresetMode> = preferencesRepository.tvVisualizerPresetMode
    val visualizerAutoChangeInterval: StateFlow<TvVisualizerAutoInterval> =
        preferencesRepository.tvVisualizerAutoChangeInterval
    val visualizerIntensity: StateFlow<TvVisualizerIntensity> = preferencesRepository.tvVisualizerIntensity
    val visualizerInfoMode: StateFlow<TvVisualizerInfoMode> = preferencesRepository.tvVisualizerInfoMode
    val visualizerAutomationPoolIds: StateFlow<Set<String>> = preferencesRepository.tvVisualizerAutomationPoolIds
    val visualizerFavoriteIds: StateFlow<Set<String>> = preferencesRepository.tvVisualizerFavoriteIds
    /**
     * Starts as null, so the first searchIndexFor call always builds, since no list is identical
     * to null.
     */
    private var searchIndexStations: List<RadioStation>? = null
    private val _stationReport = MutableStateFlow<StationReportRequest?>(null)
    val stationReport: StateFlow<StationReportRequest?> = _stationReport.asStateFlow()

    private val _stationDetailId = MutableStateFlow<String?>(null)
    val stationDetailId: StateFlow<String?> = _stationDetailId.asStateFlow()

    val uiState: StateFlow<RadioPlayerUiState>

    private val homeComposer = HomeSectionComposer()

    val homeSections: StateFlow<List<HomeSection>>

    /**
     * Placeholder empty index. searchIndexFor replaces it on its first call.
     */
    private var searchIndex: StationSearchIndex = StationSearchIndex.build(emptyList())

    fun onOpenStationReport(station: RadioStation) {
        // A non-null request opens the report; onDismissStationReport clears it back to null.
        _stationReport.value = StationReportRequest(
            stationId = station.id,
            stationName = station.name,
            countryCode = station.countryCode,
            language = station.language,
        )
    }

    fun onDismissStationReport() {
        _stationReport.value = null
    }

    fun onOpenStationDetail(station: RadioStation) {
        _stationDetailId.value = station.id
    }

    /**
     * The id is stored as given and is not checked against the catalog.
     */
    fun onOpenStationDetailById(stationId: String) {
        _stationDetailId.value = stationId
    }

    fun onCloseStationDetail() {
        _stationDetailId.value = null
    }

    /** Station health for the home rails comes from the device-local store.
     *  Missing rows stay [StationHealthClass.OK] so stations without a
     *  record keep full eligibility. */
    private fun composeHome(inputs: HomeComposeInputs): List<HomeSection> {
        val zone = ZoneId.systemDefault()
        // The clock and zone are read once, so the profile and TimeContext see the same instant.
        val now = System.currentTimeMillis()
        // Presized to the full list. Duplicate ids collapse into one entry.
        val fullCatalogIds = HashSet<String>(inputs.fullStations.size)
        for (station in inputs.fullStations) fullCatalogIds += station.id
        // Metadata covers only the scoped stations, while fullCatalogIds spans the whole catalog.
        // For a repeated id, associate keeps the last station.
        val catalogMeta = inputs.scopedStations.associate { station ->
            station.id to LocalListeningProfile.Companion.CatalogMeta(
                countryCode = CountryDisplayNames.normalize(station.countryCode),
                categoryKeys = StationBrowseLogic.categoryKeysFor(station),
            )
        }
        // When personalization is off, history is ignored and the composer gets the EMPTY profile.
        val profile = if (inputs.personalize) {
            LocalListeningProfile.derive(
                events = inputs.history,
                nowMillis = now,
                catalogByStationId = catalogMeta,
                zone = zone,
            )
        } else {
            LocalListeningProfile.EMPTY
        }
        // Takes the current health snapshot at compose time, so later health updates are not seen
        // until the next compose. With no repository the map is empty and every station is OK.
        val health = stationHealthRepository?.records?.value.orEmpty()
        return homeComposer.compose(
            nowPlayingId = inputs.nowPlayingId,
            isPlaying = inputs.isPlaying,
            lastStationId = inputs.lastStationId,
            favorites = inputs.favoriteIds,
            recentlyPlayed = inputs.recentIds,
            quickAccessIds = inputs.quickStationIds,
            stations = inputs.scopedStations,
            fullCatalogIds = fullCatalogIds,
            profile = profile,
            context = TimeContext.at(now, zone),
            personalized = inputs.personalize,
            healthOf = { stationId ->
                val state = health[stationId]?.state
                when (state) {
                    // Both BROKEN and DEMOTED count as BAD for the home rails.
                    StationHealthState.BROKEN, StationHealthState.DEMOTED ->
                        StationHealthClass.BAD
                    StationHealthState.SUSPECT ->
                        StationHealthClass.SUSPECT
                    else ->
                        // Missing record or any other state → full eligibility.
                        StationHealthClass.OK
                }
            },
        )
    }

    /** Toggles the personalized home on or off. */
    fun onSetPersonalizeHome(enabled: Boolean) {
        viewModelScope.launch { preferencesRepository.setPersonalizeHomeEnabled(enabled) }
    }

    /** Clears the local listening history behind the listening profile. */
    fun onResetListeningProfile() {
        // Does nothing when no history repository was supplied.
        viewModelScope.launch { listeningHistoryRepository?.reset() }
    }

    /** Explicit reset for hidden TV recommendations. */
    fun onResetHiddenTvHomeRecommendations() {
        viewModelScope.launch { preferencesRepository.clearTvHomeSuppression() }
    }

    private fun searchIndexFor(stations: List<RadioStation>): StationSearchIndex {
        // Compares by reference, not contents. A new list with equal contents still rebuilds the
        // index, so reuse depends on callers passing the same list instance.
        if (searchIndexStations !== stations) {
            searchIndex = StationSearchIndex.build(stations)
            searchIndexStations = stations
        }
        return searchIndex
    }

    /**
     * Two inputs are treated as equal whenever their stableKey values match. Fields left out of
     * stableKey never force a recompose.
     */
    companion object {
        /** Home inputs count as unchanged while their stable keys match. */
        private fun sameHomeInputs(a: HomeComposeInputs, b: HomeComposeInputs): Boolean =
            a.stableKey() == b.stableKey()
    }
}
