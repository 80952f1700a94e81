package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.alarm.WakeAlarmCoordinator
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.playback.SleepTimerManager

@OptIn(FlowPreview::class)
class RadioPlayerViewModel(
    private val stationRepository: StationRepository,
    private val sleepTimerManager: SleepTimerManager,
    private val wakeAlarmCoordinator: WakeAlarmCoordinator? = null,
) : ViewModel() {

    private val mainTab = MutableStateFlow(MainTab.Stations)
    private val section = MutableStateFlow(CatalogSection.TopClicks)
    private val searchInput = MutableStateFlow("")
    private val needsNotificationPermission = MutableStateFlow(false)
    private val showFilterSheet = MutableStateFlow(false)
    private val showCountryFilterSheet = MutableStateFlow(false)
    private val showWakeAlarmSheet = MutableStateFlow(false)
    /**
     * Read once at construction; NotRequired when there is no coordinator.
     */
    private val exactAlarmPermission = MutableStateFlow(
        wakeAlarmCoordinator?.permissionState() ?: ExactAlarmPermissionState.NotRequired,
    )
    private val _stationDetailId = MutableStateFlow<String?>(null)

    /**
     * Waits for 350 ms of no typing and drops repeats. uiState collects this eagerly, so it stays
     * subscribed.
     */
    private val debouncedQuery = searchInput
        .debounce(350)
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    private data class BaseControls(
        val mainTab: MainTab,
        val section: CatalogSection,
        val searchInput: String,
        val debouncedQuery: String,
        val needsNotificationPermission: Boolean,
    )

    /**
     * Two inner combines group the flows into BaseControls and a Triple so the outer combine takes
     * only four. Eagerly keeps .value current even with no collector, which onEnableWakeAlarm
     * reads.
     */
    val uiState: StateFlow<RadioPlayerUiState> = combine(
        combine(
            mainTab,
            section,
            searchInput,
            debouncedQuery,
            needsNotificationPermission,
        ) { tab, currentSection, input, query, needsPermission ->
            BaseControls(tab, currentSection, input, query, needsPermission)
        },
        combine(showFilterSheet, showCountryFilterSheet, showWakeAlarmSheet) { filter, country, wakeAlarm ->
            Triple(filter, country, wakeAlarm)
        },
        exactAlarmPermission,
        _stationDetailId,
    ) { controls, sheets, permission, detailId ->
        RadioPlayerUiState(
            mainTab = controls.mainTab,
            section = controls.section,
            searchInput = controls.searchInput,
            debouncedQuery = controls.debouncedQuery,
            needsNotificationPermission = controls.needsNotificationPermission,
            showFilterSheet = sheets.first,
            showCountryFilterSheet = sheets.second,
            showWakeAlarmSheet = sheets.third,
            exactAlarmPermission = permission,
            isStationDetailOpen = detailId != null,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = RadioPlayerUiState(),
    )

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

    fun refreshExactAlarmPermission() {
        // The stored permission updates at once; the coordinator's refresh runs later in a
        // coroutine.
        exactAlarmPermission.value = wakeAlarmCoordinator?.permissionState() ?: ExactAlarmPermissionState.NotRequired
        viewModelScope.launch { wakeAlarmCoordinator?.refreshPermissionAwareState() }
    }

    fun onOpenWakeAlarmSheet() {
        // Refreshed first so the sheet opens with the current permission state.
        refreshExactAlarmPermission()
        showWakeAlarmSheet.value = true
    }

    fun onDismissWakeAlarmSheet() {
        showWakeAlarmSheet.value = false
    }

    fun onRequestExactAlarmPermission() {
        wakeAlarmCoordinator?.openExactAlarmSettings()
    }

    fun onEnableWakeAlarm(config: WakeAlarmConfig) {
        // Does nothing when no station is selected.
        val station = uiState.value.selectedStation ?: return
        viewModelScope.launch {
            val enabled = wakeAlarmCoordinator?.enable(config, station) ?: false
            // The permission is read again after enabling. The sheet stays open when enable
            // returns false or there is no coordinator.
            refreshExactAlarmPermission()
            if (enabled) showWakeAlarmSheet.value = false
        }
    }

    fun onDisableWakeAlarm() {
        viewModelScope.launch {
            wakeAlarmCoordinator?.disable()
            refreshExactAlarmPermission()
        }
    }

    // Closes the topmost open layer; returns false when there was nothing left to close.
    fun onBackPressed(): Boolean {
        // The branch order sets the back order: station detail, then wake alarm, country filter
        // and filter sheets, then a return to the Stations tab.
        return when {
            _stationDetailId.value != null -> { _stationDetailId.value = null; true }
            showWakeAlarmSheet.value -> { showWakeAlarmSheet.value = false; true }
            showCountryFilterSheet.value -> { showCountryFilterSheet.value = false; true }
            showFilterSheet.value -> { showFilterSheet.value = false; true }
            mainTab.value != MainTab.Stations -> { mainTab.value = MainTab.Stations; true }
            else -> false
        }
    }

    private fun currentPlaybackId(state: RadioPlayerUiState): String? {
        // Prefers the selected station's id, then the playback station id, then selectedStationId.
        return state.selectedStation?.id ?: state.playback.stationId ?: state.selectedStationId
    }

}
