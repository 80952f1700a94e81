/*
 * Holds the radio screen's UI state as separate mutable flows: the selected tab and catalog
 * section, the raw search text, sheet visibility flags and the exact-alarm permission snapshot.
 * Raw search text is turned into a debounced query flow tied to the view model's scope.
 */
package net.torlazo.radio.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.stateIn
import net.torlazo.radio.alarm.AlarmManager
import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.data.model.RecentlyPlayedTrack

class RadioPlayerViewModel(
    application: Application,
    private val alarmManager: AlarmManager = AlarmManager(application),
) : ViewModel() {

    private val mainTab = MutableStateFlow(MainTab.Explore)
    private val section = MutableStateFlow(CatalogSection.All)
    private val searchInput = MutableStateFlow("")
    /**
     * Internal rather than private, so other code in the same module can read and write it
     * directly.
     */
    internal val needsNotificationPermission = MutableStateFlow(false)

    private val showFilterSheet = MutableStateFlow(false)
    private val showCountryFilterSheet = MutableStateFlow(false)
    private val showWakeAlarmSheet = MutableStateFlow(false)
    /**
     * Read once when the view model is built; later permission changes show up only if this flow
     * is written again.
     */
    private val exactAlarmPermission = MutableStateFlow(alarmManager.exactAlarmPermissionState())

    /**
     * Typing "j","a","z","z" less than 250 ms apart emits only "jazz", 250 ms after the last key.
     * Upstream keeps running 1 s after the last collector leaves.
     */
    private val debouncedQuery: StateFlow<String> = searchInput
        .debounce(250)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(1_000), "")

    private data class SheetControls(
        val showFilterSheet: Boolean,
        val showCountryFilterSheet: Boolean,
        val showWakeAlarmSheet: Boolean,
        val exactAlarmPermission: ExactAlarmPermissionState,
        val recentlyPlayedTracks: List<RecentlyPlayedTrack>,
    )

    /**
     * Holds every field of SheetControls plus the tab, section, both search strings and the
     * notification flag.
     */
    private data class UiControls(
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
     * Idle carries no station; each other state carries the station ID it refers to.
     */
    sealed interface TvHomeDeepLinkState {
        data object Idle : TvHomeDeepLinkState
        data class Resolving(val stationId: String) : TvHomeDeepLinkState
        data class Playing(val stationId: String) : TvHomeDeepLinkState
        data class Unavailable(val stationId: String) : TvHomeDeepLinkState
    }
}
