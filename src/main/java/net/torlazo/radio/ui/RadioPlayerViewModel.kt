/*
 * Holds the radio app's screen state and turns user actions into repository, playback, sleep-timer
 * and wake-alarm calls. The station catalog, preferences, playback state, sleep-timer state and a
 * group of local control flows are combined into one uiState. Its costly browse work (country
 * scoping, search ranking, facets, sorting, queue) is cached in a BrowseDerived value, which is
 * reused while the station list, preferences, section and debounced query stay the same. A second
 * pipeline builds homeSections from the scoped and full catalogs, preferences, playback and
 * listening history: it skips inputs whose stable key is unchanged, debounces, and composes on a
 * background dispatcher. Most handlers either set a local MutableStateFlow at once or launch a
 * viewModelScope coroutine that writes a preference, so a preference change reaches the UI only
 * when the preferences flow emits again.
 */
package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.ZoneId
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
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
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.alarm.WakeAlarmCoordinator
import net.torlazo.radio.data.CategoryOption
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.LanguageOption
import net.torlazo.radio.data.RecentlyPlayedRepository
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.data.StationSearch
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.country.StationCountryScope
import net.torlazo.radio.data.health.StationHealthRepository
import net.torlazo.radio.data.health.StationHealthState
import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.data.report.StationReportRequest
import net.torlazo.radio.data.search.BitrateBucket
import net.torlazo.radio.data.search.CodecClass
import net.torlazo.radio.data.search.FacetSnapshot
import net.torlazo.radio.data.search.StationFacetEngine
import net.torlazo.radio.data.search.StationFilterState
import net.torlazo.radio.data.search.StationSearchEngine
import net.torlazo.radio.data.search.StationSearchIndex
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionComposer
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.listening.ListeningHistoryRepository
import net.torlazo.radio.home.listening.ListeningSession
import net.torlazo.radio.home.profile.LocalListeningProfile
import net.torlazo.radio.home.recommend.StationHealthClass
import net.torlazo.radio.playback.PlaybackController
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.playback.SleepTimerManager
import net.torlazo.radio.playback.SleepTimerUiState
import net.torlazo.radio.tv.visualizer.TvVisualizerAutoInterval
import net.torlazo.radio.tv.visualizer.TvVisualizerInfoMode
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode
import net.torlazo.radio.ui.theme.StationThemeResolver
import net.torlazo.radio.visualizer.AudioReactiveFrame
import net.torlazo.radio.visualizer.AudioVisualizerEngine
import net.torlazo.radio.visualizer.VisualizerFrame

/**
 * Optional collaborators default to null. Every use of them below goes through a safe call or a
 * fallback flow, so a missing one turns its actions into no-ops. The opt-ins cover debounce and
 * mapLatest.
 */
@OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
class RadioPlayerViewModel(
    internal val stationRepository: StationRepository,
    val preferencesRepository: UserPreferencesRepository,
    internal val playbackController: PlaybackController,
    private val sleepTimerManager: SleepTimerManager,
    private val wakeAlarmCoordinator: WakeAlarmCoordinator? = null,
    private val audioVisualizerEngine: AudioVisualizerEngine? = null,
    private val recentlyPlayedRepository: RecentlyPlayedRepository? = null,
    private val listeningHistoryRepository: ListeningHistoryRepository? = null,
    private val stationHealthRepository: StationHealthRepository? = null,
) : ViewModel() {

    /**
     * Holds the same dependencies as the view model and passes them through unchanged on each
     * create call.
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
            // isAssignableFrom is also true when a supertype is requested, for example
            // ViewModel::class.java, so that request still gets a RadioPlayerViewModel.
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
            // Any class outside RadioPlayerViewModel's type hierarchy is rejected here instead of
            // being cast.
            throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }

    /**
     * Without a repository, the fallback flow never changes, so recentlyPlayedTracks in the UI
     * state stays an empty list.
     */
    private val recentlyPlayedTracksFlow: StateFlow<List<RecentlyPlayedTrack>> =
        recentlyPlayedRepository?.history ?: MutableStateFlow(emptyList())

    /**
     * Without an engine, this is a constant Idle frame. asStateFlow hands out a read-only view.
     */
    val visualizerFrame: StateFlow<VisualizerFrame> =
        audioVisualizerEngine?.frame
            ?: MutableStateFlow(VisualizerFrame.Idle).asStateFlow()

    val audioReactiveFrame: StateFlow<AudioReactiveFrame> =
        audioVisualizerEngine?.reactiveFrame
            ?: MutableStateFlow(AudioReactiveFrame.Idle).asStateFlow()

    /**
     * WhileSubscribed(5_000L) keeps the preferences collection running for five seconds after the
     * last collector leaves, so a quick resubscribe reuses it. Until preferences emit, the map is
     * empty.
     */
    val numberPresets: StateFlow<Map<Int, String>> = NumberPresetsFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyMap())

    /**
     * Reads 0 until the first preferences value arrives. distinctUntilChanged drops repeats caused
     * by unrelated preference edits.
     */
    val ambientAutoStartSeconds: StateFlow<Int> = AutoStartSecondsFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), 0)

    /**
     * Null ids are dropped, so the flow keeps its last non-null id. Collectors see the empty
     * starting value until a non-null id is stored.
     */
    val visualizerPresetId: StateFlow<String> = VisualizerPresetIdFlow(preferencesRepository.preferences)
        .filterNotNull()
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), "")

    /**
     * Starts at DEFAULT and afterwards mirrors the stored mode. The stored form is written as the
     * enum name by onSetVisualizerPresetMode.
     */
    val visualizerPresetMode: StateFlow<TvVisualizerPresetMode> =
        VisualizerPresetModeFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), TvVisualizerPresetMode.DEFAULT)

    /**
     * The stored form is a number of seconds, written by onSetVisualizerAutoChangeInterval. The
     * flow starts at DEFAULT.
     */
    val visualizerAutoChangeInterval: StateFlow<TvVisualizerAutoInterval> =
        VisualizerAutoIntervalFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000L),
            TvVisualizerAutoInterval.DEFAULT,
        )

    val visualizerIntensity: StateFlow<TvVisualizerIntensity> =
        VisualizerIntensityFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), TvVisualizerIntensity.DEFAULT)

    val visualizerInfoMode: StateFlow<TvVisualizerInfoMode> =
        VisualizerInfoModeFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), TvVisualizerInfoMode.DEFAULT)

    /**
     * Both id sets start empty and change only when preferences emit a different set.
     */
    val visualizerAutomationPoolIds: StateFlow<Set<String>> = AutomationPoolIdsFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptySet())

    val visualizerFavoriteIds: StateFlow<Set<String>> = FavoriteIdsFlow(preferencesRepository.preferences)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptySet())

    /**
     * The app opens on the Player tab. onBackPressed and the first-run dismissal also move between
     * Player and Stations.
     */
    private val mainTab = MutableStateFlow(MainTab.Player)
    private val section = MutableStateFlow(CatalogSection.All)
    private val searchInput = MutableStateFlow("")
    /**
     * Set to true each time playback of a station is started from this class. It is cleared only
     * by onNotificationPermissionHandled.
     */
    internal val needsNotificationPermission = MutableStateFlow(false)
    private val showFilterSheet = MutableStateFlow(false)
    private val showCountryFilterSheet = MutableStateFlow(false)
    private val showWakeAlarmSheet = MutableStateFlow(false)
    /**
     * NotRequired is a placeholder until refreshExactAlarmPermission, which init calls, reads the
     * coordinator's real state.
     */
    private val exactAlarmPermission = MutableStateFlow<ExactAlarmPermissionState>(ExactAlarmPermissionState.NotRequired)
    /**
     * Null means no report dialog is open. A non-null value carries the station fields captured
     * when the report was opened.
     */
    private val _stationReport = MutableStateFlow<StationReportRequest?>(null)
    val stationReport: StateFlow<StationReportRequest?> = _stationReport.asStateFlow()
    /**
     * Null means no detail view. onBackPressed checks this before anything else.
     */
    private val _stationDetailId = MutableStateFlow<String?>(null)
    val stationDetailId: StateFlow<String?> = _stationDetailId.asStateFlow()
    /**
     * Typing "jazz" one letter every 100 ms gives a single emission of "jazz" about 250 ms after
     * the last key. searchInput itself changes on every keystroke.
     */
    private val debouncedQuery: StateFlow<String> = searchInput
        .debounce(250)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), "")
    /**
     * Five flows is the largest combine with a typed transform, so the ten control values are
     * split into this group and sheetControls. BaseControlsLambda builds a BaseControls from the
     * five current values.
     */
    private val baseControls: Flow<BaseControls> = combine(
        mainTab,
        section,
        searchInput,
        debouncedQuery,
        needsNotificationPermission,
        BaseControlsLambda(),
    )
    /**
     * createSheetControls builds the SheetControls value from the sheet flags, the alarm
     * permission and the recently played tracks.
     */
    private val sheetControls: Flow<SheetControls> = combine(
        showFilterSheet,
        showCountryFilterSheet,
        showWakeAlarmSheet,
        exactAlarmPermission,
        recentlyPlayedTracksFlow,
        ::createSheetControls,
    )
    /**
     * Merges the two control groups into one UiControls, so uiState can use it as a single fifth
     * input.
     */
    private val controls: Flow<UiControls> = combine(
        baseControls,
        sheetControls,
        ControlsLambda(),
    )

    /**
     * Any emission from the five sources rebuilds the whole state. This is affordable because
     * buildUiState reuses the cached browse derivation unless its key inputs changed.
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

    /**
     * A single composer instance is used from the Dispatchers.Default block in homeSections.
     */
    private val homeComposer = HomeSectionComposer()
    /**
     * The five sources are folded into HomeComposeInputs. Unchanged stable keys are skipped,
     * bursts are collapsed for 150 ms, and mapLatest cancels a composition still running when
     * newer inputs arrive.
     */
    val homeSections: StateFlow<List<HomeSection>> = combine(
        stationRepository.scopedCatalog,
        stationRepository.catalog,
        preferencesRepository.preferences,
        playbackController.state,
        listeningHistoryRepository?.history ?: MutableStateFlow(emptyList()),
        HomeComposeInputsLambda(),
    )
        .distinctUntilChanged { old, new -> sameHomeInputs(old, new) }
        .debounce(150)
        .mapLatest { inputs ->
            // Section composition runs off the main thread.
            // Runs on Dispatchers.Default. If the coroutine is cancelled by newer inputs, the
            // result of this run is discarded.
            withContext(Dispatchers.Default, ComposeHomeLambda(this@RadioPlayerViewModel, inputs))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * Kotlin runs initializers in declaration order, so the properties declared after this block
     * are still unset while it runs. Nothing in the block reads them.
     */
    init {
        viewModelScope.launch {
            // Catalog loading runs in a coroutine, so construction does not wait for it. The
            // catalog flow reports the result when it is ready.
            stationRepository.initialize(true)
        }
        // Connecting happens at once, so playbackController.state can report the live session as
        // soon as uiState is collected.
        playbackController.connect()
        // Replaces the NotRequired placeholder with the coordinator's current answer and starts
        // its asynchronous refresh.
        refreshExactAlarmPermission()
    }

    /**
     * Search index currently in use. searchIndexFor rebuilds it only for a different list
     * instance.
     */
    private var searchIndex: StationSearchIndex = StationSearchIndex.EMPTY
    /**
     * The mutable side is internal so other code in the module can move it through its states.
     * Callers outside the module only see the read-only tvHomeDeepLink.
     */
    internal val _tvHomeDeepLink = MutableStateFlow<TvHomeDeepLinkState>(TvHomeDeepLinkState.Idle)
    val tvHomeDeepLink: StateFlow<TvHomeDeepLinkState> = _tvHomeDeepLink.asStateFlow()

    /**
     * The list instance the current searchIndex was built from. Null forces a build on the first
     * call.
     */
    private var searchIndexStations: List<RadioStation>? = null

    /**
     * Result of the last browse derivation. browseDerivedFor returns it while its four key inputs
     * match.
     */
    private var browseDerived: BrowseDerived? = null

    /**
     * Captures id, name, country and language at this moment. Later catalog changes do not alter
     * an open report.
     */
    fun onOpenStationReport(station: RadioStation) {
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
     * Stores the id as given, without checking that the catalog contains it.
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
    internal fun composeHome(inputs: HomeComposeInputs): List<HomeSection> {
        // Time and zone are read once, so the listening profile and the TimeContext passed to the
        // composer refer to the same instant.
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // Ids from the whole catalog, presized to the station count, let the composer see stations
        // that exist outside the country scope.
        val fullCatalogIds = HashSet<String>(inputs.fullStations.size)
        for (station in inputs.fullStations) fullCatalogIds += station.id
        // Metadata covers only scoped stations. If two stations share an id, the later one's
        // country and genres win.
        val catalogMeta = inputs.scopedStations.associate { station ->
            station.id to LocalListeningProfile.Companion.CatalogMeta(
                countryCode = CountryDisplayNames.normalize(station.countryCode),
                genres = StationBrowseLogic.categoryKeysFor(station),
            )
        }
        // With personalization off, the history is ignored completely and the composer gets the
        // empty profile.
        val profile = if (inputs.personalize) {
            LocalListeningProfile.derive(
                sessions = inputs.history,
                nowMs = now,
                catalogMeta = catalogMeta,
                zoneId = zone,
            )
        } else {
            LocalListeningProfile.EMPTY
        }
        // Health records are read once per composition. A health change alone does not start a new
        // composition, because the record flow is not one of homeSections' inputs.
        val health = stationHealthRepository?.records?.value.orEmpty()
        return homeComposer.compose(
            nowPlayingId = inputs.nowPlayingId,
            isPlaying = inputs.isPlaying,
            lastStationId = inputs.lastStationId,
            favoriteIds = inputs.favoriteIds,
            recentIds = inputs.recentIds,
            quickStationIds = inputs.quickStationIds,
            scopedCatalog = inputs.scopedStations,
            fullCatalogIds = fullCatalogIds,
            profile = profile,
            timeContext = TimeContext.at(now, zone),
            personalizationEnabled = inputs.personalize,
            healthOf = { stationId ->
                val state = health[stationId]?.state
                when (state) {
                    // Both LIKELY_DEAD and UNSUPPORTED count as BAD for the home rails.
                    StationHealthState.LIKELY_DEAD, StationHealthState.UNSUPPORTED ->
                        StationHealthClass.BAD
                    // A SUSPECT record stays SUSPECT for the home rails and is not merged with
                    // BAD.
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
        // Written through preferences. The personalize flag in HomeComposeInputs then changes its
        // stable key and recomposes the home sections.
        viewModelScope.launch { preferencesRepository.setPersonalizeHomeEnabled(enabled) }
    }

    /** Clears the local listening history behind the listening profile. */
    fun onResetListeningProfile() {
        // With no history repository this launches a coroutine that does nothing.
        viewModelScope.launch { listeningHistoryRepository?.reset() }
    }

    /** Explicit reset for hidden TV recommendations. */
    fun onResetHiddenTvHomeRecommendations() {
        viewModelScope.launch { preferencesRepository.clearTvHomeSuppression() }
    }

    /**
     * The cache is keyed by list identity: a new list with equal contents still triggers a
     * rebuild, while the same instance reuses the index at no cost.
     */
    private fun searchIndexFor(stations: List<RadioStation>): StationSearchIndex {
        if (searchIndexStations !== stations) {
            searchIndex = StationSearchIndex.build(stations)
            searchIndexStations = stations
        }
        return searchIndex
    }

    /**
     * Derives everything the browse screen needs from one station list, the preferences, the
     * section and the debounced query, and caches the result for the next call.
     */
    private fun browseDerivedFor(
        stations: List<RadioStation>,
        prefs: UserPreferences,
        section: CatalogSection,
        query: String,
    ): BrowseDerived {
        // stations and prefs are compared by reference, and section and query by value. A
        // preferences emission with equal contents but a new instance therefore still recomputes.
        browseDerived?.let { cached ->
            if (cached.stations === stations &&
                cached.prefs === prefs &&
                cached.section == section &&
                cached.query == query
            ) {
                return cached
            }
        }
        // The lookup map covers the full catalog, so favorites, recents and the selected station
        // resolve even when country scoping hides them. With duplicate ids the last station wins.
        val byId = stations.associateBy { it.id }
        val countryScope = prefs.stationCountryPreferences
        val scopedStations = StationCountryScope.scope(stations, countryScope)
        // The index is built over the scoped list, so search never ranks stations outside the
        // chosen country scope.
        val searchIndex = searchIndexFor(scopedStations)
        val selectedCountries = prefs.browseCountryCodes
        val sortMode = prefs.browseSortMode
        // Stored codec and bitrate keys that fromKey maps to null are dropped, so an unknown key
        // neither matches nor counts as an active facet.
        val filterState = StationFilterState(
            countryCodes = selectedCountries,
            languageKeys = prefs.browseLanguageKeys,
            categoryKeys = prefs.browseCategoryKeys,
            codecClasses = prefs.browseCodecKeys.mapNotNull(CodecClass::fromKey).toSet(),
            bitrateBuckets = prefs.browseBitrateKeys.mapNotNull(BitrateBucket::fromKey).toSet(),
        )
        // A blank query gives null instead of an empty set, so the facet snapshot can tell "no
        // search" apart from "search with no hits".
        val queryMatchedIds = query.takeIf { it.isNotBlank() }?.let { needle ->
            StationSearchEngine.rank(searchIndex.documents, needle)
                .map { it.id }
                .toHashSet()
        }
        // Facet counts use the scoped stations, the current filters and the ranked matches
        // together.
        val facets = StationFacetEngine.snapshot(scopedStations, filterState, queryMatchedIds)
        // Favorite ids missing from the catalog are skipped. The result follows the catalog
        // comparator, not the order in which favorites were added.
        val favoriteStations =
            prefs.favoriteIds.mapNotNull(byId::get).sortedWith(StationCatalogMerger.stationComparator())
        // Picks the starting list for the section before query, filters and sort are applied.
        val baseList = when (section) {
            CatalogSection.All -> scopedStations
            CatalogSection.Favorites -> favoriteStations
            // Recents keep the stored id order, and ids with no station in the catalog are
            // dropped.
            CatalogSection.Recent -> prefs.recentIds.mapNotNull(byId::get)
            // With no country chosen, the Countries section shows nothing instead of falling back
            // to every station.
            CatalogSection.Countries ->
                if (selectedCountries.isEmpty()) {
                    emptyList()
                } else {
                    scopedStations.filter { station ->
                        StationBrowseLogic.matchesCountries(station, selectedCountries)
                    }
                }
        }
        // Skips filterAndSort entirely for an empty Countries selection, matching the empty
        // baseList above.
        val visible = if (section == CatalogSection.Countries && selectedCountries.isEmpty()) {
            emptyList()
        } else {
            StationBrowseLogic.filterAndSort(
                baseList,
                query,
                categoryKey = null,
                languageKey = null,
                sortMode = if (section == CatalogSection.Recent && sortMode == StationSortMode.Recommended) {
                    // In Recent, the Recommended sort becomes RecentlyPlayedFirst. For recents [b,
                    // a], b stays first instead of being reordered by recommendation.
                    StationSortMode.RecentlyPlayedFirst
                } else {
                    sortMode
                },
                favoriteIds = prefs.favoriteIds,
                recentIds = prefs.recentIds,
                searchIndex = searchIndex,
                filterState = if (section == CatalogSection.Countries) filterState.copy(countryCodes = emptySet()) else filterState,
            )
        }
        // The queue is built from the full catalog with favorites and recents, independent of
        // section, query and filters.
        val queue = PlaybackQueueLogic.buildQueue(stations, prefs.favoriteIds, prefs.recentIds)
        // The search index, facets and option lists are country-scoped; the queue and the
        // available countries use the full catalog. When scoping keeps the catalog as-is, the
        // sorted scoped list doubles as the full sorted list.
        val scopedSorted = if (scopedStations === stations) {
            // Same instance as the catalog, so this one sorted list also serves as
            // allStationsSorted below and the catalog is sorted only once.
            stations.sortedWith(StationCatalogMerger.stationComparator())
        } else {
            scopedStations.sortedWith(StationCatalogMerger.stationComparator())
        }
        // Option lists come from the scoped stations, while availableCountryOptions comes from the
        // full catalog, so every country can still be offered in the scope picker.
        val derived = BrowseDerived(
            stations = stations,
            prefs = prefs,
            section = section,
            query = query,
            byId = byId,
            searchIndex = searchIndex,
            countries = StationSearch.countries(scopedStations),
            categories = StationBrowseLogic.categories(scopedStations),
            languages = StationBrowseLogic.languages(scopedStations),
            allStationsSorted = if (scopedStations === stations) scopedSorted else stations.sortedWith(StationCatalogMerger.stationComparator()),
            scopedStationsSorted = scopedSorted,
            scopedStationCount = scopedStations.size,
            availableCountryOptions = StationCountryScope.availableCountries(stations),
            favoriteStations = favoriteStations,
            filterState = filterState,
            facets = facets,
            visible = visible,
            queue = queue,
        )
        // Only the latest derivation is kept. Alternating between two sections recomputes on each
        // switch.
        browseDerived = derived
        return derived
    }

    /**
     * Combines the cached browse derivation with live tab, sheet, playback and onboarding values
     * into the single screen state.
     */
    private fun buildUiState(
        catalog: CatalogSnapshot,
        prefs: UserPreferences,
        playback: PlaybackUiState,
        sleep: SleepTimerUiState,
        controls: UiControls,
    ): RadioPlayerUiState {
        val stations = catalog.stations
        // The expensive derivation (country/language/category filter, search index, favorites,
        // sort, queue) is memoized and only recomputed when stations, prefs, browse section, or
        // the debounced search query change. UI-only fields (tab, typed input, sheet
        // visibility, selection, playback) read their live values from `controls`, `prefs` and
        // `playback`.
        val derived = browseDerivedFor(stations, prefs, controls.section, controls.debouncedQuery)
        val byId = derived.byId
        val countries = derived.countries
        val categories = derived.categories
        val languages = derived.languages
        // Country selection, sort mode and the first category and language key come straight from
        // the current preferences rather than from the cache.
        val selectedCountries = prefs.browseCountryCodes
        // Only the first stored category is reported as selected. If several keys are stored, the
        // rest still filter through filterState.
        val selectedCategory = prefs.browseCategoryKeys.firstOrNull()
        val selectedLanguage = prefs.browseLanguageKeys.firstOrNull()
        val sortMode = prefs.browseSortMode
        val filterState = derived.filterState
        val facets = derived.facets
        val favoriteStations = derived.favoriteStations
        val visible = derived.visible
        // The onboarding flags below are derived from `onboardingState`.
        val onboardingState = StationCountryOnboardingState.of(
            storedFlag = prefs.stationCountryOnboardingCompleted,
            constraining = prefs.stationCountryPreferences.isConstraining,
        )
        // Both onboarding flags can only be true on the Stations tab, so leaving that tab hides
        // the first-run prompt without changing stored state.
        val showOnboardingPrompt = controls.mainTab == MainTab.Stations &&
            onboardingState == StationCountryOnboardingState.PENDING
        val showOnboardingPending = controls.mainTab == MainTab.Stations &&
            onboardingState == StationCountryOnboardingState.UNKNOWN
        // The playing station wins over the stored selection. If neither id is in the current
        // catalog, selected is null.
        val selected = playback.stationId?.let(byId::get) ?: prefs.selectedStationId?.let(byId::get)
        val queue = derived.queue
        // A null selection passes null id, name and theme to the resolver.
        val stationTheme = StationThemeResolver.resolve(
            stationId = selected?.id,
            stationName = selected?.name,
            explicit = selected?.theme,
        )
        // A non-default sort counts as an active filter. Recommended with no facets gives false;
        // any other sort with no facets gives true.
        val hasActiveFilters = filterState.isEmpty.not() || sortMode != StationSortMode.Recommended
        // isEmptySearch stays false for an empty catalog, so a failed load is not shown as "no
        // results". An empty All list without query or filters also does not count.
        return RadioPlayerUiState(
            status = catalog.status,
            mainTab = controls.mainTab,
            section = controls.section,
            searchInput = controls.searchInput,
            debouncedQuery = controls.debouncedQuery,
            selectedCountryCodes = selectedCountries,
            selectedCategoryKey = selectedCategory,
            selectedLanguageKey = selectedLanguage,
            filterState = filterState,
            facets = facets,
            activeFilterCount = filterState.activeFacetCount,
            sortMode = sortMode,
            countries = countries,
            categories = categories,
            languages = languages,
            hasActiveBrowseFilters = hasActiveFilters,
            showFilterSheet = controls.showFilterSheet,
            showCountryFilterSheet = controls.showCountryFilterSheet,
            visibleStations = visible,
            allStations = derived.allStationsSorted,
            scopedStations = derived.scopedStationsSorted,
            scopedStationCount = derived.scopedStationCount,
            stationCountryPreferences = prefs.stationCountryPreferences,
            stationCountryOnboardingState = onboardingState,
            showFirstRunCountrySetup = showOnboardingPrompt,
            stationsAwaitingCountryClassification = showOnboardingPending,
            availableCountryOptions = derived.availableCountryOptions,
            favoriteStations = favoriteStations,
            favoriteIds = prefs.favoriteIds,
            selectedStationId = prefs.selectedStationId,
            selectedStation = selected,
            playbackQueue = queue,
            canSkipStations = PlaybackQueueLogic.canSkip(queue),
            sourceLabel = catalog.sourceLabel,
            warningMessage = catalog.warningMessage,
            errorMessage = catalog.errorMessage,
            totalStationCount = stations.size,
            isEmptySearch = stations.isNotEmpty() && visible.isEmpty() && (controls.debouncedQuery.isNotBlank() || hasActiveFilters || controls.section == CatalogSection.Favorites || controls.section == CatalogSection.Recent || controls.section == CatalogSection.Countries),
            playback = playback,
            sleepTimer = sleep,
            needsNotificationPermission = controls.needsNotificationPermission,
            stationTheme = stationTheme,
            lastSuccessfulRefreshEpochMs = catalog.lastSuccessfulRefreshEpochMs,
            recentStationsForPlayer = PlayerCollectionsLogic.resolveDisplayRecents(prefs.recentIds, byId),
            favoriteStationsForPlayer = PlayerCollectionsLogic.resolveDisplayFavorites(favoriteStations),
            recentPlayedStations = PlayerCollectionsLogic.resolveDisplayRecents(prefs.recentIds, byId, maxItems = Int.MAX_VALUE),
            wakeAlarm = prefs.wakeAlarm,
            recentlyPlayedTracks = controls.recentlyPlayedTracks,
            exactAlarmPermission = controls.exactAlarmPermission,
            showWakeAlarmSheet = controls.showWakeAlarmSheet,
            visualizerEnabled = prefs.visualizerEnabled,
            personalizeHomeEnabled = prefs.personalizeHomeEnabled,
        )
    }

    /**
     * No-op when there is no recently played repository.
     */
    fun onClearRecentlyPlayedTracks() {
        viewModelScope.launch {
            recentlyPlayedRepository?.clear()
        }
    }

    /**
     * Clears the stored recent station ids. The recent lists in uiState empty on the next
     * preferences emission.
     */
    fun onClearRecentStations() {
        viewModelScope.launch {
            preferencesRepository.clearRecentStations()
        }
    }

    fun onSetVisualizerEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferencesRepository.setVisualizerEnabled(enabled)
        }
    }

    /**
     * A null engine makes both calls no-ops.
     */
    fun onVisualizerActive(active: Boolean) {
        if (active) audioVisualizerEngine?.addConsumer()
        else audioVisualizerEngine?.removeConsumer()
    }

    fun onMainTabSelected(tab: MainTab) {
        mainTab.value = tab
    }

    fun onOpenPlayer() {
        mainTab.value = MainTab.Player
    }

    fun onBrowseStations() {
        mainTab.value = MainTab.Stations
    }

    fun onSectionSelected(value: CatalogSection) {
        section.value = value
    }

    /**
     * Updates the visible text at once. Searching follows through debouncedQuery 250 ms later.
     */
    fun onSearchInputChange(value: String) {
        searchInput.value = value
    }

    /**
     * null clears the country selection and leaves the section alone. A code selects just that one
     * country and switches to the Countries section.
     */
    fun onCountrySelected(code: String?) {
        viewModelScope.launch {
            preferencesRepository.setBrowseCountries(
                if (code == null) emptySet() else setOf(code),
            )
        }
        // The section switch happens at once, while the country write finishes inside the
        // coroutine.
        if (code != null) {
            section.value = CatalogSection.Countries
        }
    }

    fun onClearCountryFilter() {
        viewModelScope.launch {
            preferencesRepository.setBrowseCountries(emptySet())
        }
    }

    fun onOpenCountryFilterSheet() {
        showCountryFilterSheet.value = true
    }

    fun onDismissCountryFilterSheet() {
        showCountryFilterSheet.value = false
    }

    /**
     * The sheet closes at once, without waiting for the write to finish.
     */
    fun onApplyCountryFilter(codes: Set<String>) {
        viewModelScope.launch {
            preferencesRepository.setBrowseCountries(codes)
        }
        showCountryFilterSheet.value = false
    }

    /** Persists the chosen station country preferences. */
    fun onApplyStationCountryScope(preferences: StationCountryPreferences) {
        viewModelScope.launch {
            preferencesRepository.applyStationCountryPreferences(preferences)
        }
    }

    fun onCompleteStationCountryOnboarding(preferences: StationCountryPreferences) {
        viewModelScope.launch {
            preferencesRepository.completeStationCountryOnboarding(preferences)
        }
    }

    /**
     * Only moves to the Player tab and stores nothing. The prompt is hidden because it is shown
     * only on the Stations tab.
     */
    fun onDismissFirstRunCountrySetup() {
        mainTab.value = MainTab.Player
    }

    /**
     * A null key clears every browse category; any other key toggles that one category in the
     * browse filter. Section and tab stay as they are.
     */
    fun onCategorySelected(key: String?) {
        // The toggle or clear is carried out by OnCategorySelectedLambda inside the launched
        // coroutine.
        viewModelScope.launch(block = OnCategorySelectedLambda(key, this))
    }

    /**
     * Same rules as category selection: a null key clears the languages, any other key toggles
     * that one language.
     */
    fun onLanguageSelected(key: String?) {
        viewModelScope.launch(block = OnLanguageSelectedLambda(key, this))
    }

    fun onToggleCodecFilter(key: String) {
        viewModelScope.launch {
            preferencesRepository.toggleBrowseCodec(key)
        }
    }

    fun onToggleBitrateFilter(key: String) {
        viewModelScope.launch {
            preferencesRepository.toggleBrowseBitrate(key)
        }
    }

    fun onClearCodecFilter() {
        viewModelScope.launch {
            preferencesRepository.setBrowseCodecs(emptySet())
        }
    }

    fun onClearBitrateFilter() {
        viewModelScope.launch {
            preferencesRepository.setBrowseBitrates(emptySet())
        }
    }

    fun onSortModeSelected(mode: StationSortMode) {
        viewModelScope.launch {
            preferencesRepository.setBrowseSortMode(mode)
        }
    }

    fun onOpenFilterSheet() {
        showFilterSheet.value = true
    }

    fun onDismissFilterSheet() {
        showFilterSheet.value = false
    }

    /**
     * Resets the stored browse filters in one call. The filter state and facets update once
     * preferences emit.
     */
    fun onResetBrowseFilters() {
        viewModelScope.launch {
            preferencesRepository.resetBrowseFilters()
        }
    }

    /**
     * Adds or removes the id in one repository call. The favorite lists refresh from the next
     * preferences value.
     */
    fun onToggleFavorite(stationId: String) {
        viewModelScope.launch {
            preferencesRepository.toggleFavorite(stationId)
        }
    }

    fun onSaveNumberPreset(digit: Int, stationId: String) {
        // Only digits 0 to 9 with a non-blank id are stored. A digit of 10 or an empty id is
        // silently ignored.
        if (digit !in 0..9 || stationId.isBlank()) return
        viewModelScope.launch {
            preferencesRepository.setNumberPreset(digit, stationId)
        }
    }

    fun onRemoveNumberPreset(digit: Int) {
        // Out-of-range digits are ignored instead of being passed to the repository.
        if (digit !in 0..9) return
        viewModelScope.launch {
            preferencesRepository.removeNumberPreset(digit)
        }
    }

    fun onSetAmbientAutoStart(seconds: Int) {
        viewModelScope.launch {
            preferencesRepository.setAmbientAutoStartSeconds(seconds)
        }
    }

    /**
     * A blank id is rejected without trimming, so an id with surrounding spaces is stored as
     * given.
     */
    fun onSetVisualizerPresetId(id: String) {
        if (id.isBlank()) return
        viewModelScope.launch {
            preferencesRepository.setVisualizerPresetId(id)
        }
    }

    /**
     * Stored as the enum name, which visualizerPresetMode reads back.
     */
    fun onSetVisualizerPresetMode(mode: TvVisualizerPresetMode) {
        viewModelScope.launch {
            preferencesRepository.setVisualizerPresetMode(mode.name)
        }
    }

    /**
     * Stored as the interval's seconds value, not as its name.
     */
    fun onSetVisualizerAutoChangeInterval(interval: TvVisualizerAutoInterval) {
        viewModelScope.launch { preferencesRepository.setVisualizerAutoChangeSeconds(interval.seconds) }
    }

    fun onSetVisualizerIntensity(intensity: TvVisualizerIntensity) {
        viewModelScope.launch { preferencesRepository.setVisualizerIntensity(intensity.name) }
    }

    fun onSetVisualizerInfoMode(mode: TvVisualizerInfoMode) {
        viewModelScope.launch { preferencesRepository.setVisualizerInfoMode(mode.name) }
    }

    fun onSetVisualizerAutomationPool(ids: Set<String>) {
        viewModelScope.launch { preferencesRepository.setVisualizerAutomationPool(ids) }
    }

    /**
     * The id is trimmed before the check and the write, so "  a " toggles "a". An all-space id is
     * ignored.
     */
    fun onToggleVisualizerFavorite(id: String) {
        val visualizerId = id.trim()
        if (visualizerId.isEmpty()) return
        viewModelScope.launch { preferencesRepository.toggleVisualizerFavorite(visualizerId) }
    }

    /**
     * Ids not found in the repository end the coroutine before anything is selected or played.
     */
    fun onStationClick(stationId: String) {
        viewModelScope.launch {
            val station = stationRepository.findById(stationId) ?: return@launch
            val currentPlayback = playbackController.state.value

            // The selection is stored and the notification prompt flagged before playback starts,
            // for both the same-station and new-station paths.
            preferencesRepository.selectStation(stationId)
            needsNotificationPermission.value = true

            // Same station: Playing, Buffering or Preparing is left alone, Paused resumes, and any
            // other phase reloads the station. A different station always starts fresh.
            if (currentPlayback.stationId == stationId) {
                when (currentPlayback.phase) {
                    PlaybackPhase.Playing,
                    PlaybackPhase.Buffering,
                    PlaybackPhase.Preparing -> Unit
                    PlaybackPhase.Paused -> playbackController.play()
                    else -> playbackController.playStation(station)
                }
            } else {
                playbackController.playStation(station)
            }
        }
    }

    /**
     * Resolution runs in handleTvHomeDeepLink inside viewModelScope, so a null or unparseable
     * string is handled there.
     */
    fun onTvHomeDeepLink(uriString: String?) {
        viewModelScope.launch {
            handleTvHomeDeepLink(uriString)
        }
    }

    /**
     * Only finished outcomes are cleared. An Idle or Resolving state is left untouched by a
     * consume call.
     */
    fun onTvHomeDeepLinkConsumed() {
        val state = _tvHomeDeepLink.value
        if (state is TvHomeDeepLinkState.Playing || state is TvHomeDeepLinkState.Unavailable) {
            _tvHomeDeepLink.value = TvHomeDeepLinkState.Idle
        }
    }

    /**
     * Buffering and Preparing count as active, so pressing during loading pauses instead of
     * starting a second play.
     */
    fun onPlayPause() {
        val currentPlayback = playbackController.state.value
        val isActive = currentPlayback.isPlaying ||
            currentPlayback.phase == PlaybackPhase.Buffering ||
            currentPlayback.phase == PlaybackPhase.Preparing
        if (isActive) onPause() else onPlay()
    }

    /**
     * Reads the last value held by uiState rather than computing a new one, so the fallback
     * station is whatever was selected at the last emission.
     */
    fun onPlay() {
        val currentPlayback = playbackController.state.value
        val selectedStation = uiState.value.selectedStation
        // Any station known to playback is resumed, even if another station is selected in the UI.
        if (currentPlayback.stationId != null) {
            playbackController.play()
        } else if (selectedStation != null) {
            // Mirrors onStationClick's order: store the selection, flag the permission prompt,
            // then play.
            viewModelScope.launch {
                preferencesRepository.selectStation(selectedStation.id)
                needsNotificationPermission.value = true
                playbackController.playStation(selectedStation)
            }
        }
    }

    fun onPause() {
        playbackController.pause()
    }

    fun onStopPlayback() {
        playbackController.stop()
    }

    fun onRetryPlayback() {
        playbackController.retry()
    }

    fun onRemoteVolumeFraction(fraction: Float) {
        playbackController.setRemoteVolumeFraction(fraction)
    }

    fun onRemoteVolumeAdjust(raise: Boolean) {
        playbackController.adjustRemoteVolume(raise)
    }

    /**
     * Uses the queue from the last uiState value. With no previous entry the call returns without
     * changing playback.
     */
    fun onSkipPrevious() {
        val state = uiState.value
        val previous = PlaybackQueueLogic.previousId(
            queue = state.playbackQueue,
            currentId = currentPlaybackId(state),
        ) ?: return
        onStationClick(previous)
    }

    /**
     * Skipping goes through onStationClick, so the new station is stored as selected and the
     * permission flag is raised.
     */
    fun onSkipNext() {
        val state = uiState.value
        val next = PlaybackQueueLogic.nextId(
            queue = state.playbackQueue,
            currentId = currentPlaybackId(state),
        ) ?: return
        onStationClick(next)
    }

    fun onSleepTimerPreset(minutes: Int) {
        viewModelScope.launch { sleepTimerManager.setPresetMinutes(minutes) }
    }

    fun onSleepTimerCancel() {
        viewModelScope.launch { sleepTimerManager.cancel() }
    }

    fun onNotificationPermissionHandled() {
        needsNotificationPermission.value = false
    }

    fun onRefresh() {
        viewModelScope.launch { stationRepository.refresh() }
    }

    /**
     * The synchronous read updates the UI at once, and the launched refresh lets the coordinator
     * update its own state afterwards. Without a coordinator this reads NotRequired.
     */
    fun refreshExactAlarmPermission() {
        exactAlarmPermission.value = wakeAlarmCoordinator?.permissionState() ?: ExactAlarmPermissionState.NotRequired
        viewModelScope.launch { wakeAlarmCoordinator?.refreshPermissionAwareState() }
    }

    /**
     * The permission is refreshed first, so the opened sheet shows the current answer.
     */
    fun onOpenWakeAlarmSheet() {
        refreshExactAlarmPermission()
        showWakeAlarmSheet.value = true
    }

    fun onDismissWakeAlarmSheet() {
        showWakeAlarmSheet.value = false
    }

    fun onRequestExactAlarmPermission() {
        wakeAlarmCoordinator?.openExactAlarmSettings()
    }

    /**
     * Does nothing when no station is selected. A missing coordinator counts as a failed enable.
     */
    fun onEnableWakeAlarm(config: WakeAlarmConfig) {
        val station = uiState.value.selectedStation ?: return
        viewModelScope.launch {
            val enabled = wakeAlarmCoordinator?.enable(config, station) ?: false
            refreshExactAlarmPermission()
            // The sheet closes only on success, so a failed enable leaves it open with the
            // refreshed permission state.
            if (enabled) showWakeAlarmSheet.value = false
        }
    }

    /**
     * The permission state is refreshed after the disable finishes.
     */
    fun onDisableWakeAlarm() {
        viewModelScope.launch {
            wakeAlarmCoordinator?.disable()
            refreshExactAlarmPermission()
        }
    }

    // Closes the topmost open layer; returns false when there was nothing left to close.
    fun onBackPressed(): Boolean {
        // Layers close in a fixed order: detail, wake alarm sheet, country sheet, filter sheet,
        // then the tab. With detail and filter sheet both open, the first press closes only the
        // detail.
        return when {
            _stationDetailId.value != null -> { _stationDetailId.value = null; true }
            showWakeAlarmSheet.value -> { showWakeAlarmSheet.value = false; true }
            showCountryFilterSheet.value -> { showCountryFilterSheet.value = false; true }
            showFilterSheet.value -> { showFilterSheet.value = false; true }
            // Any tab other than Stations falls back to Stations. Only an idle Stations tab lets
            // the back press through.
            mainTab.value != MainTab.Stations -> { mainTab.value = MainTab.Stations; true }
            else -> false
        }
    }

    /**
     * Prefers the resolved selected station, then the raw playback id, then the stored selection
     * id, which may not be in the catalog.
     */
    private fun currentPlaybackId(state: RadioPlayerUiState): String? {
        return state.selectedStation?.id ?: state.playback.stationId ?: state.selectedStationId
    }

    /**
     * Holds the first five control values, kept as a data class so equal snapshots compare equal.
     */
    data class BaseControls(
        val mainTab: MainTab,
        val section: CatalogSection,
        val searchInput: String,
        val debouncedQuery: String,
        val needsNotificationPermission: Boolean,
    )

    /**
     * Holds the remaining control values, including the tracks list forwarded into uiState.
     */
    data class SheetControls(
        val showFilterSheet: Boolean,
        val showCountryFilterSheet: Boolean,
        val showWakeAlarmSheet: Boolean,
        val exactAlarmPermission: ExactAlarmPermissionState,
        val recentlyPlayedTracks: List<RecentlyPlayedTrack>,
    )

    /**
     * Flat union of BaseControls and SheetControls, read by buildUiState.
     */
    data class UiControls(
        val mainTab: MainTab,
        val section: CatalogSection,
        val searchInput: String,
        val debouncedQuery: String,
        val needsNotificationPermission: Boolean,
        val showFilterSheet: Boolean,
        val showCountryFilterSheet: Boolean,
        val showWakeAlarmSheet: Boolean,
        val exactAlarmPermission: ExactAlarmPermissionState,
        val recentlyPlayedTracks: List<RecentlyPlayedTrack>,
    )

    /**
     * Only Playing and Unavailable are cleared by onTvHomeDeepLinkConsumed. Each non-idle state
     * carries the station id it concerns.
     */
    sealed interface TvHomeDeepLinkState {
        data object Idle : TvHomeDeepLinkState
        data class Resolving(val stationId: String) : TvHomeDeepLinkState
        data class Playing(val stationId: String) : TvHomeDeepLinkState
        data class Unavailable(val stationId: String) : TvHomeDeepLinkState
    }

    /**
     * Not a data class; reuse is decided in browseDerivedFor by reference checks on stations and
     * prefs and by value checks on section and query.
     */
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
            // Only size and identity hash describe the scoped list, so an in-place change to the
            // same instance with the same size gives the same key.
            val scopedSize = scopedStations.size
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
            // A new or extended history session changes the size or the last end time, and with
            // either the key.
            val lastEnd = history.lastOrNull()?.endedAtMs
            // The time bucket is part of the key, but it is only checked when an upstream source
            // emits. Time passing alone does not cause recomposition.
            val nowBucket = TimeContext.at(System.currentTimeMillis(), ZoneId.systemDefault())
            // The list's toString is the key, so for example favorites [a, b] and [b, a] give
            // different keys.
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

    /**
     * Holds the equality test used by homeSections' distinctUntilChanged.
     */
    companion object {
        /** Home inputs count as unchanged while their stable keys match. */
        private fun sameHomeInputs(a: HomeComposeInputs, b: HomeComposeInputs): Boolean =
            a.stableKey() == b.stableKey()
    }
}
