package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import net.torlazo.radio.data.RecentlyPlayedRepository
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.StationSearch
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.country.StationCountryScope
import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.BitrateBucket
import net.torlazo.radio.data.search.CodecClass
import net.torlazo.radio.data.search.StationFacetEngine
import net.torlazo.radio.data.search.StationFilterState
import net.torlazo.radio.data.search.StationSearchEngine
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.playback.SleepTimerUiState
import net.torlazo.radio.ui.theme.StationThemeResolver

class RadioPlayerViewModel(
    val preferencesRepository: UserPreferencesRepository,
    private val recentlyPlayedRepository: RecentlyPlayedRepository? = null,
) : ViewModel() {

    private var browseDerived: BrowseDerived? = null

    private fun browseDerivedFor(
        stations: List<RadioStation>,
        prefs: UserPreferences,
        section: CatalogSection,
        query: String,
    ): BrowseDerived {
        // Single-entry cache. Stations and prefs are compared by reference, so an equal but newly
        // built instance still forces a full recompute. Section and query are compared by value.
        browseDerived?.let { cached ->
            if (cached.stations === stations &&
                cached.prefs === prefs &&
                cached.section == section &&
                cached.query == query
            ) {
                return cached
            }
        }
        // If ids repeat, associateBy keeps the last station for each id.
        val byId = stations.associateBy { it.id }
        val countryScope = prefs.stationCountryPreferences
        val scopedStations = StationCountryScope.scope(stations, countryScope)
        val searchIndex = searchIndexFor(scopedStations)
        val selectedCountries = prefs.browseCountryCodes
        val sortMode = prefs.browseSortMode
        // Codec and bitrate keys that no longer map to a known value are dropped by mapNotNull
        // instead of failing.
        val filterState = StationFilterState(
            countryCodes = selectedCountries,
            languageKeys = prefs.browseLanguageKeys,
            categoryKeys = prefs.browseCategoryKeys,
            codecClasses = prefs.browseCodecKeys.mapNotNull(CodecClass::fromKey).toSet(),
            bitrateBuckets = prefs.browseBitrateKeys.mapNotNull(BitrateBucket::fromKey).toSet(),
        )
        // A blank query yields null rather than an empty set, so facet counts are not narrowed by
        // search. A non-blank query with no hits yields an empty set.
        val queryMatchedIds = query.takeIf { it.isNotBlank() }?.let { needle ->
            StationSearchEngine.rank(searchIndex.documents, needle)
                .map { it.id }
                .toHashSet()
        }
        val facets = StationFacetEngine.snapshot(scopedStations, filterState, queryMatchedIds)
        // Favorite ids absent from the catalog are skipped. The rest follow catalog order, not the
        // order they were favorited.
        val favoriteStations =
            prefs.favoriteIds.mapNotNull(byId::get).sortedWith(StationCatalogMerger.stationComparator())
        val baseList = when (section) {
            CatalogSection.All -> scopedStations
            CatalogSection.Favorites -> favoriteStations
            // Recent keeps the order of recentIds and silently drops ids the catalog no longer
            // has.
            CatalogSection.Recent -> prefs.recentIds.mapNotNull(byId::get)
            CatalogSection.Countries ->
                if (selectedCountries.isEmpty()) {
                    emptyList()
                } else {
                    scopedStations.filter { station ->
                        StationBrowseLogic.matchesCountries(station, selectedCountries)
                    }
                }
        }
        // The Countries section with no country chosen shows nothing rather than the whole scoped
        // catalog, and filtering and sorting are skipped.
        val visible = if (section == CatalogSection.Countries && selectedCountries.isEmpty()) {
            emptyList()
        } else {
            // The Countries base list is already narrowed to the selected countries, so the filter
            // state passed for that section has its country codes cleared. The country facet is
            // not applied a second time.
            StationBrowseLogic.filterAndSort(
                baseList,
                query,
                categoryKey = null,
                languageKey = null,
                sortMode = if (section == CatalogSection.Recent && sortMode == StationSortMode.Recommended) {
                    // The Recent section defaults to play order. The generic Recommended sort is
                    // swapped for RecentlyPlayedFirst only there.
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
        // The queue is built from the full catalog, not the country-scoped one, so country scoping
        // never shrinks skip order.
        val queue = PlaybackQueueLogic.buildQueue(stations, prefs.favoriteIds, prefs.recentIds)
        // The search index, facets and option lists are country-scoped; the queue and the
        // available countries use the full catalog. When scoping keeps the catalog as-is, the
        // sorted scoped list doubles as the full sorted list.
        val scopedSorted = if (scopedStations === stations) {
            stations.sortedWith(StationCatalogMerger.stationComparator())
        } else {
            scopedStations.sortedWith(StationCatalogMerger.stationComparator())
        }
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
        // Replaces the only cached entry, so alternating between two sections recomputes each
        // time.
        browseDerived = derived
        return derived
    }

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
        val selectedCountries = prefs.browseCountryCodes
        // Category and language are single-select in this state, so only the first stored key is
        // exposed.
        val selectedCategory = prefs.browseCategoryKeys.firstOrNull()
        val selectedLanguage = prefs.browseLanguageKeys.firstOrNull()
        val sortMode = prefs.browseSortMode
        val filterState = derived.filterState
        val facets = derived.facets
        val favoriteStations = derived.favoriteStations
        val visible = derived.visible
        // The onboarding flags below are derived from `onboardingState`.
        val onboardingState = StationCountryOnboardingState.of(
            completed = prefs.stationCountryOnboardingCompleted,
            constraining = prefs.stationCountryPreferences.isConstraining,
        )
        // Both onboarding flags stay false outside the Stations tab, whatever the onboarding
        // state.
        val showOnboardingPrompt = controls.mainTab == MainTab.Stations &&
            onboardingState == StationCountryOnboardingState.PENDING
        val showOnboardingPending = controls.mainTab == MainTab.Stations &&
            onboardingState == StationCountryOnboardingState.UNKNOWN
        // The station reported by playback takes precedence over the saved selection. An id
        // missing from the catalog resolves to null and falls through.
        val selected = playback.stationId?.let(byId::get) ?: prefs.selectedStationId?.let(byId::get)
        val queue = derived.queue
        val stationTheme = StationThemeResolver.resolve(
            stationId = selected?.id,
            stationName = selected?.name,
            station = selected?.theme,
        )
        // A non-default sort counts as an active filter even when no facet is set.
        val hasActiveFilters = filterState.isEmpty.not() || sortMode != StationSortMode.Recommended
        // isNoSearchResult stays false for an empty catalog, so a failed load is not shown as "no
        // results". An empty All list without query or filters also does not count.
        return RadioPlayerUiState(
            catalogStatus = catalog.status,
            mainTab = controls.mainTab,
            selectedSection = controls.section,
            searchQuery = controls.searchInput,
            debouncedSearchQuery = controls.debouncedQuery,
            selectedCountryCodes = selectedCountries,
            selectedCategoryKey = selectedCategory,
            selectedLanguageKey = selectedLanguage,
            selectedFilterState = filterState,
            facetSnapshot = facets,
            activeFacetCount = filterState.activeFacetCount,
            selectedSortMode = sortMode,
            countries = countries,
            categories = categories,
            languages = languages,
            hasActiveFilters = hasActiveFilters,
            showFilterSheet = controls.showFilterSheet,
            showCountryFilterSheet = controls.showCountryFilterSheet,
            filteredStations = visible,
            allStationsSorted = derived.allStationsSorted,
            scopedStationsSorted = derived.scopedStationsSorted,
            scopedStationCount = derived.scopedStationCount,
            countryScope = prefs.stationCountryPreferences,
            countryOnboardingState = onboardingState,
            showCountryOnboardingPrompt = showOnboardingPrompt,
            showCountryOnboardingPending = showOnboardingPending,
            availableCountryOptions = derived.availableCountryOptions,
            favoriteStations = favoriteStations,
            favoriteIds = prefs.favoriteIds,
            selectedStationId = prefs.selectedStationId,
            selectedStation = selected,
            queue = queue,
            canSkip = PlaybackQueueLogic.canSkip(queue),
            sourceLabel = catalog.sourceLabel,
            warningMessage = catalog.warningMessage,
            errorMessage = catalog.errorMessage,
            totalKnownStations = stations.size,
            isNoSearchResult = stations.isNotEmpty() && visible.isEmpty() && (controls.debouncedQuery.isNotBlank() || hasActiveFilters || controls.section == CatalogSection.Favorites || controls.section == CatalogSection.Recent || controls.section == CatalogSection.Countries),
            playback = playback,
            sleepTimer = sleep,
            showNotificationPermissionPrompt = controls.needsNotificationPermission,
            stationTheme = stationTheme,
            lastSuccessfulRefreshEpochMs = catalog.lastSuccessfulRefreshEpochMs,
            displayRecent = PlayerCollectionsLogic.resolveDisplayRecents(prefs.recentIds, byId),
            displayFavorites = PlayerCollectionsLogic.resolveDisplayFavorites(favoriteStations),
            displayRecentAll = PlayerCollectionsLogic.resolveDisplayRecents(prefs.recentIds, byId, limit = Int.MAX_VALUE),
            wakeAlarm = prefs.wakeAlarm,
            recentlyPlayed = controls.recentlyPlayedTracks,
            exactAlarmPermission = controls.exactAlarmPermission,
            showWakeAlarmSheet = controls.showWakeAlarmSheet,
            visualizerEnabled = prefs.visualizerEnabled,
            personalizeHomeEnabled = prefs.personalizeHomeEnabled,
        )
    }

    fun onClearRecentlyPlayedTracks() {
        viewModelScope.launch {
            // With no recently-played repository the launched coroutine does nothing.
            recentlyPlayedRepository?.clear()
        }
    }

    fun onClearRecentStations() {
        viewModelScope.launch {
            preferencesRepository.clearRecentStations()
        }
    }

}
