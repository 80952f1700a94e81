package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.alarm.WakeAlarmCoordinator
import net.torlazo.radio.data.RecentlyPlayedRepository
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.data.health.StationHealthRepository
import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.data.report.StationReportRequest
import net.torlazo.radio.data.search.StationSearchIndex
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionComposer
import net.torlazo.radio.home.listening.ListeningHistoryRepository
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
    private val preferencesRepository: UserPreferencesRepository,
    private val playbackController: PlaybackController,
    private val sleepTimerManager: SleepTimerManager,
    private val wakeAlarmCoordinator: WakeAlarmCoordinator? = null,
    private val audioVisualizerEngine: AudioVisualizerEngine? = null,
    private val recentlyPlayedRepository: RecentlyPlayedRepository? = null,
    private val listeningHistoryRepository: ListeningHistoryRepository? = null,
    private val stationHealthRepository: StationHealthRepository? = null,
) : ViewModel() {
    /**
     * Without a repository, this constant empty flow still holds a value. That lets sheetControls
     * emit, because combine waits for every source to emit once.
     */
    private val recentlyPlayedTracksFlow: StateFlow<List<RecentlyPlayedTrack>> =
        recentlyPlayedRepository?.history ?: MutableStateFlow(emptyList())

    /**
     * Same fallback as above. Without an engine, the idle frame is held for good.
     */
    private val visualizerFrame: StateFlow<VisualizerFrame> =
        audioVisualizerEngine?.frame ?: MutableStateFlow(VisualizerFrame.idle)

    private val audioReactiveFrame: StateFlow<AudioReactiveFrame> =
        audioVisualizerEngine?.reactiveFrame ?: MutableStateFlow(AudioReactiveFrame.idle)

    /**
     * WhileSubscribed(5_000L) keeps the upstream alive for 5 s after the last collector leaves, so
     * a brief resubscription does not restart it. emptyMap is exposed until preferences first
     * emit.
     */
    private val numberPresets: StateFlow<Map<Int, String>> = preferencesRepository.preferences
        .map(UserPreferences::numberPresets)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyMap())

    /**
     * Reads 0 until preferences first emit.
     */
    private val ambientAutoStartSeconds: StateFlow<Int> = preferencesRepository.preferences
        .map(UserPreferences::ambientModeAutoStartSeconds)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), 0)

    /**
     * Reads an empty id until preferences first emit.
     */
    private val visualizerPresetId: StateFlow<String> = preferencesRepository.preferences
        .map(UserPreferences::visualizerPresetId)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), "")

    private val visualizerPresetMode: StateFlow<TvVisualizerPresetMode> = preferencesRepository.preferences
        .map(UserPreferences::visualizerPresetMode)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), TvVisualizerPresetMode.DEFAULT)

    private val visualizerAutoChangeInterval: StateFlow<TvVisualizerAutoInterval> = preferencesRepository.preferences
        .map(UserPreferences::visualizerAutoChangeInterval)
        .distinctUntilChanged()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000L),
            TvVisualizerAutoInterval.DEFAULT,
        )

    private val visualizerIntensity: StateFlow<TvVisualizerIntensity> = preferencesRepository.preferences
        .map(UserPreferences::visualizerIntensity)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), TvVisualizerIntensity.DEFAULT)

    private val visualizerInfoMode: StateFlow<TvVisualizerInfoMode> = preferencesRepository.preferences
        .map(UserPreferences::visualizerInfoMode)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), TvVisualizerInfoMode.DEFAULT)

    private val visualizerAutomationPoolIds: StateFlow<Set<String>> = preferencesRepository.preferences
        .map(UserPreferences::visualizerAutomationPoolIds)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptySet())

    private val visualizerFavoriteIds: StateFlow<Set<String>> = preferencesRepository.preferences
        .map(UserPreferences::visualizerFavoriteIds)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptySet())

    private val mainTab = MutableStateFlow(MainTab.Player)
    private val section = MutableStateFlow(CatalogSection.All)
    private val searchInput = MutableStateFlow("")
    private val needsNotificationPermission = MutableStateFlow(false)
    private val showFilterSheet = MutableStateFlow(false)
    private val showCountryFilterSheet = MutableStateFlow(false)
    private val showWakeAlarmSheet = MutableStateFlow(false)
    /**
     * Stays NotRequired until refreshExactAlarmPermission updates it.
     */
    private val exactAlarmPermission = MutableStateFlow<ExactAlarmPermissionState>(ExactAlarmPermissionState.NotRequired)
    private val _stationReport = MutableStateFlow<StationReportRequest?>(null)
    val stationReport: StateFlow<StationReportRequest?> = _stationReport.asStateFlow()
    private val _stationDetailId = MutableStateFlow<String?>(null)
    val stationDetailId: StateFlow<String?> = _stationDetailId.asStateFlow()
    /**
     * The raw input also feeds baseControls, so the text field updates on every keystroke. The
     * query only changes once typing has paused for 250 ms.
     */
    private val debouncedQuery: StateFlow<String> = searchInput
        .debounce(250)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), "")
    /**
     * The typed combine overloads take at most five flows, so the controls are split into two
     * groups of five and joined in controls.
     */
    private val baseControls: Flow<BaseControls> = combine(
        mainTab,
        section,
        searchInput,
        debouncedQuery,
        needsNotificationPermission,
    ) { tab, currentSection, input, query, needsPermission ->
        BaseControls(
            mainTab = tab,
            section = currentSection,
            searchInput = input,
            debouncedQuery = query,
            needsNotificationPermission = needsPermission,
        )
    }
    private val sheetControls: Flow<SheetControls> = combine(
        showFilterSheet,
        showCountryFilterSheet,
        showWakeAlarmSheet,
        exactAlarmPermission,
        recentlyPlayedTracksFlow,
    ) { filterSheet, countrySheet, wakeAlarmSheet, exactAlarm, recent ->
        SheetControls(
            showFilterSheet = filterSheet,
            showCountryFilterSheet = countrySheet,
            showWakeAlarmSheet = wakeAlarmSheet,
            exactAlarmPermission = exactAlarm,
            recentlyPlayedTracks = recent,
        )
    }
    private val controls: Flow<UiControls> = combine(
        baseControls,
        sheetControls,
    ) { baseControls, sheetControls ->
        UiControls(baseControls, sheetControls)
    }

    /**
     * Emits nothing past the default RadioPlayerUiState() until the catalog, preferences,
     * playback, sleep timer and controls have each emitted at least once.
     */
    val uiState: StateFlow<RadioPlayerUiState> = combine(
        stationRepository.catalog,
        preferencesRepository.preferences,
        playbackController.state,
        sleepTimerManager.state,
        controls,
    ) { catalog, prefs, playback, sleep, controls ->
        buildUiState(catalog, prefs, playback, sleep, controls)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000L),
        RadioPlayerUiState(),
    )

    private val homeComposer = HomeSectionComposer()
    /**
     * Equal inputs are dropped, and bursts within 150 ms collapse into one. mapLatest cancels a
     * compose that is still running when newer inputs arrive, so only the latest result is
     * published.
     */
    private val homeSections: StateFlow<List<HomeSection>> = combine(
        stationRepository.scopedCatalog,
        stationRepository.catalog,
        preferencesRepository.preferences,
        playbackController.state,
        listeningHistoryRepository?.history ?: MutableStateFlow(emptyList()),
    ) { scoped, catalog, prefs, playback, history ->
        HomeComposeInputs(
            scoped = scoped,
            catalog = catalog,
            preferences = prefs,
            playback = playback,
            listeningHistory = history,
        )
    }
        .distinctUntilChanged { old, new -> old == new }
        .debounce(150)
        .mapLatest { inputs ->
            // Section composition runs off the main thread.
            withContext(Dispatchers.Default) {
                // Runs on Dispatchers.Default. If the coroutine is cancelled by newer inputs, the
                // result of this run is discarded.
                homeComposer.compose(
                    inputs.scoped,
                    inputs.catalog,
                    inputs.preferences,
                    inputs.playback,
                    inputs.listeningHistory,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * Kotlin runs initializers and init blocks in declaration order, so the properties declared
     * below this block are not yet set while it runs. Nothing called from here may read them.
     */
    init {
        // Catalog loading is launched and not awaited, so connect() and the permission refresh run
        // before the catalog is ready.
        viewModelScope.launch {
            stationRepository.initialize(true)
        }
        playbackController.connect()
        refreshExactAlarmPermission()
    }

    /**
     * Starts as EMPTY and is only replaced by later reassignment.
     */
    private var searchIndex: StationSearchIndex = StationSearchIndex.EMPTY
    private val _tvHomeDeepLink = MutableStateFlow<TvHomeDeepLinkState>(TvHomeDeepLinkState.Idle)
    val tvHomeDeepLink: StateFlow<TvHomeDeepLinkState> = _tvHomeDeepLink.asStateFlow()

    private companion object
}
