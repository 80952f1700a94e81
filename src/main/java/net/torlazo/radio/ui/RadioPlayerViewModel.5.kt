/*
 * Turns UI events into writes on a preferences repository. Each write runs as a coroutine in
 * viewModelScope, so the handler returns at once and the write is cancelled when the ViewModel is
 * cleared. The only state held in memory is whether the filter sheet is visible, and only the open
 * and dismiss handlers change it. Number-preset and visualizer handlers drop invalid input before
 * they launch anything.
 */
package net.torlazo.radio.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode

// Handlers that change browse filters, sort order, favorites, number presets,
// ambient auto-start and visualizer settings.
class RadioPlayerViewModel(
    application: Application,
) : ViewModel() {
    private val preferencesRepository = UserPreferencesRepository(application)

    private val showFilterSheet = MutableStateFlow(false)

    /**
     * Exposed as a read-only StateFlow so that only this class can change the visibility.
     */
    val isFilterSheetVisible: StateFlow<Boolean> = showFilterSheet.asStateFlow()

    fun onClearBitrateFilter() {
        viewModelScope.launch {
            // An empty set clears the bitrate filter.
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

    fun onResetBrowseFilters() {
        viewModelScope.launch {
            preferencesRepository.resetBrowseFilters()
        }
    }

    fun onToggleFavorite(stationId: String) {
        viewModelScope.launch {
            preferencesRepository.toggleFavorite(stationId)
        }
    }

    fun onSaveNumberPreset(digit: Int, stationId: String) {
        // Only digits 0 through 9 with a non-blank station id are saved. For example, a digit of
        // 10 or an id of "  " returns without writing anything.
        if (digit !in 0..9 || stationId.isBlank()) return
        viewModelScope.launch {
            preferencesRepository.setNumberPreset(digit, stationId)
        }
    }

    fun onRemoveNumberPreset(digit: Int) {
        // An out-of-range digit is ignored without any error.
        if (digit !in 0..9) return
        viewModelScope.launch {
            preferencesRepository.removeNumberPreset(digit)
        }
    }

    fun onSetAmbientAutoStart(seconds: Int) {
        // The seconds value is passed through without any range check.
        viewModelScope.launch {
            preferencesRepository.setAmbientAutoStartSeconds(seconds)
        }
    }

    fun onSetVisualizerPresetId(id: String) {
        if (id.isBlank()) return
        viewModelScope.launch {
            preferencesRepository.setVisualizerPresetId(id)
        }
    }

    fun onSetVisualizerPresetMode(mode: TvVisualizerPresetMode) {
        viewModelScope.launch {
            // Only the enum constant's name is stored, so renaming a TvVisualizerPresetMode
            // constant changes the stored string.
            preferencesRepository.setVisualizerPresetMode(mode.name)
        }
    }

}
