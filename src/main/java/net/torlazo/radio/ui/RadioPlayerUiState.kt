/*
 * Holds one immutable snapshot of everything the radio player screen shows. This covers catalog
 * load status, navigation, search text and filters, station lists at several scopes, favorites and
 * selection, messages, playback and sleep-timer state, theme, recent history, wake-alarm settings
 * and display toggles. Every property has a default, so the no-argument constructor gives a
 * Loading state with empty lists, no selection and no messages. A new state is made by copying an
 * old one and changing only the properties that differ.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.data.CategoryOption
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.LanguageOption
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.data.search.FacetSnapshot
import net.torlazo.radio.data.search.StationFilterState
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.playback.SleepTimerUiState
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.ui.theme.StationThemeResolver

/**
 * As a data class, equality compares every property. List and set properties compare by contents,
 * so two snapshots built separately with the same stations are equal. Several properties carry
 * related facts side by side: selectedStationId and selectedStation, favoriteIds and
 * favoriteStations, scopedStations and scopedStationCount, and searchInput and debouncedQuery.
 * Nothing in this class keeps such pairs consistent, so any code that changes one must also set
 * the other in the same copy. For example, copy(scopedStations = list) alone leaves
 * scopedStationCount at its previous value.
 */
data class RadioPlayerUiState(
    val status: CatalogStatus = CatalogStatus.Loading,
    val mainTab: MainTab = MainTab.Player,
    val section: CatalogSection = CatalogSection.All,
    val searchInput: String = "",
    val debouncedQuery: String = "",
    val selectedCountryCodes: Set<String> = emptySet(),
    val selectedCategoryKey: String? = null,
    val selectedLanguageKey: String? = null,
    val filterState: StationFilterState = StationFilterState.EMPTY,
    val facets: FacetSnapshot = FacetSnapshot.EMPTY,
    val activeFilterCount: Int = 0,
    val sortMode: StationSortMode = StationSortMode.Recommended,
    val countries: List<CountryOption> = emptyList(),
    val categories: List<CategoryOption> = emptyList(),
    val languages: List<LanguageOption> = emptyList(),
    val hasActiveBrowseFilters: Boolean = false,
    val showFilterSheet: Boolean = false,
    val showCountryFilterSheet: Boolean = false,
    val visibleStations: List<RadioStation> = emptyList(),
    val allStations: List<RadioStation> = emptyList(),
    val scopedStations: List<RadioStation> = emptyList(),
    val scopedStationCount: Int = 0,
    val stationCountryPreferences: StationCountryPreferences = StationCountryPreferences.DEFAULT,
    val stationCountryOnboardingState: StationCountryOnboardingState =
        StationCountryOnboardingState.UNKNOWN,
    val showFirstRunCountrySetup: Boolean = false,
    val stationsAwaitingCountryClassification: Boolean = false,
    val availableCountryOptions: List<CountryOption> = emptyList(),
    val favoriteStations: List<RadioStation> = emptyList(),
    val favoriteIds: Set<String> = emptySet(),
    val selectedStationId: String? = null,
    val selectedStation: RadioStation? = null,
    val playbackQueue: List<RadioStation> = emptyList(),
    val canSkipStations: Boolean = false,
    val sourceLabel: String = "",
    val warningMessage: String? = null,
    val errorMessage: String? = null,
    val totalStationCount: Int = 0,
    val isEmptySearch: Boolean = false,
    val playback: PlaybackUiState = PlaybackUiState(),
    val sleepTimer: SleepTimerUiState = SleepTimerUiState(),
    val needsNotificationPermission: Boolean = false,
    val stationTheme: StationTheme = StationThemeResolver.DEFAULT,
    val lastSuccessfulRefreshEpochMs: Long? = null,
    val recentStationsForPlayer: List<RadioStation> = emptyList(),
    val favoriteStationsForPlayer: List<RadioStation> = emptyList(),
    val recentPlayedStations: List<RadioStation> = emptyList(),
    val recentlyPlayedTracks: List<RecentlyPlayedTrack> = emptyList(),
    val wakeAlarm: WakeAlarmConfig = WakeAlarmConfig(),
    val exactAlarmPermission: ExactAlarmPermissionState = ExactAlarmPermissionState.NotRequired,
    val showWakeAlarmSheet: Boolean = false,
    val visualizerEnabled: Boolean = true,
    val personalizeHomeEnabled: Boolean = true
)
