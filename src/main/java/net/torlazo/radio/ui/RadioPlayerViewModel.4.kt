package net.torlazo.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.visualizer.AudioVisualizerEngine

class RadioPlayerViewModel(
    private val preferencesRepository: UserPreferencesRepository,
    private val audioVisualizerEngine: AudioVisualizerEngine?,
) : ViewModel() {

    private val mainTab = MutableStateFlow(MainTab.Player)
    private val section = MutableStateFlow(CatalogSection.Discover)
    private val searchInput = MutableStateFlow("")
    private val showCountryFilterSheet = MutableStateFlow(false)

    fun onSetVisualizerEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferencesRepository.setVisualizerEnabled(enabled)
        }
    }

    /**
     * Each true adds one consumer and each false removes one, so calls must come in pairs. With no
     * engine, both are no-ops.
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

    fun onSearchInputChange(value: String) {
        searchInput.value = value
    }

    /**
     * A null code clears the country filter and leaves the section unchanged. A code narrows
     * browsing to that one country and switches to Countries at once, before the write finishes.
     */
    fun onCountrySelected(code: String?) {
        viewModelScope.launch {
            preferencesRepository.setBrowseCountries(
                if (code == null) emptySet() else setOf(code),
            )
        }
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
     * The sheet closes at once without waiting for the write. An empty set clears the filter.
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
     * Only returns to the player tab. Nothing is persisted here.
     */
    fun onDismissFirstRunCountrySetup() {
        mainTab.value = MainTab.Player
    }

    /**
     * A null key, or one that is blank after trimming, is ignored and changes nothing. Section and
     * tab switch only after the category is stored, so " Rock " is saved as "Rock" before Stations
     * opens.
     */
    fun onCategorySelected(key: String?) {
        viewModelScope.launch {
            val cleanKey = key?.trim().orEmpty()
            if (cleanKey.isBlank()) return@launch
            preferencesRepository.setBrowseCategory(cleanKey)
            section.value = CatalogSection.Categories
            mainTab.value = MainTab.Stations
        }
    }

    /**
     * Same rules as category selection: blank keys do nothing, and the tab switches only after the
     * language is stored.
     */
    fun onLanguageSelected(key: String?) {
        viewModelScope.launch {
            val cleanKey = key?.trim().orEmpty()
            if (cleanKey.isBlank()) return@launch
            preferencesRepository.setBrowseLanguage(cleanKey)
            section.value = CatalogSection.Languages
            mainTab.value = MainTab.Stations
        }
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

}
