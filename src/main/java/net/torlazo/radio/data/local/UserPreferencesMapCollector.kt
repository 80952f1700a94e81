/*
 * Builds one UserPreferences snapshot for each DataStore Preferences emission and passes it to the
 * downstream collector; UserPreferencesFlow installs it around every caller's collector. Most
 * fields come from the companion read helpers on UserPreferencesRepository. A few are read
 * directly by key and normalized inline. The collector keeps no state between emissions, so each
 * snapshot depends only on the current Preferences. Recents need the repository instance itself
 * for decodeList, which is why the constructor takes one.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_BITRATES
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_CATEGORIES
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_CATEGORY
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_CODECS
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_LANGUAGE
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_LANGUAGES
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_BROWSE_SORT
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_FAVORITES
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_RECENTS
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_SELECTED
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_SLEEP_DEADLINE
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_VIZ_AUTOMATION_POOL
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_VIZ_FAVORITES
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readAmbientAutoStartSeconds
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readBrowseCountries
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readIdSet
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readNumberPresets
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readPersonalizeHomeEnabled
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readStationCountryOnboardingCompleted
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readStationCountryPreferences
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readVisualizerAutoChangeSeconds
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readVisualizerEnabled
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readVisualizerInfoMode
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readVisualizerIntensity
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readVisualizerPresetId
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readVisualizerPresetMode
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.readWakeAlarm

/** Rebuilds a settings snapshot from a single DataStore emission. */
public class UserPreferencesMapCollector<T>(
    private val downstream: FlowCollector<UserPreferences>,
    private val repository: UserPreferencesRepository
) : FlowCollector<T> {
    /**
     * Runs once per upstream emission, and the generic T is narrowed here rather than at
     * construction.
     */
    override suspend fun emit(value: T) {
        // A checked runtime cast: any upstream value that is not Preferences throws
        // ClassCastException before a snapshot is built.
        val prefs = value as Preferences
        // Missing favorites become an empty set. A stored sleep deadline of zero or less reads as
        // null, so 0 means no timer while 5000 stays 5000. Single category and language keys are
        // trimmed, and blank values become null, so " rock " gives "rock" and "   " gives null.
        val settingsSnapshot = UserPreferences(
            favoriteIds = prefs[KEY_FAVORITES] ?: emptySet(),
            recentIds = repository.decodeList(prefs[KEY_RECENTS]),
            selectedStationId = prefs[KEY_SELECTED],
            sleepTimerDeadlineEpochMs = prefs[KEY_SLEEP_DEADLINE]?.takeIf { it > 0 },
            browseCountryCodes = readBrowseCountries(prefs),
            stationCountryPreferences = readStationCountryPreferences(prefs),
            stationCountryOnboardingCompleted = readStationCountryOnboardingCompleted(prefs),
            browseCategoryKey = prefs[KEY_BROWSE_CATEGORY]?.trim()?.takeIf { it.isNotEmpty() },
            browseLanguageKey = prefs[KEY_BROWSE_LANGUAGE]?.trim()?.takeIf { it.isNotEmpty() },
            browseCategoryKeys = readIdSet(prefs, KEY_BROWSE_CATEGORIES).ifEmpty {
                // When readIdSet finds no category set, the single category key is used as a
                // one-element set. For example, an empty set with a single value of " jazz " gives
                // {"jazz"}, and a blank or missing single value gives an empty set.
                prefs[KEY_BROWSE_CATEGORY]?.trim()?.takeIf { it.isNotEmpty() }?.let { setOf(it) }.orEmpty()
            },
            browseLanguageKeys = readIdSet(prefs, KEY_BROWSE_LANGUAGES).ifEmpty {
                // This is the same fallback for languages: an empty language set plus a single
                // value of " de " gives {"de"}.
                prefs[KEY_BROWSE_LANGUAGE]?.trim()?.takeIf { it.isNotEmpty() }?.let { setOf(it) }.orEmpty()
            },
            browseCodecKeys = readIdSet(prefs, KEY_BROWSE_CODECS),
            browseBitrateKeys = readIdSet(prefs, KEY_BROWSE_BITRATES),
            browseSortMode = StationSortMode.fromStorage(prefs[KEY_BROWSE_SORT]),
            wakeAlarm = readWakeAlarm(prefs),
            visualizerEnabled = readVisualizerEnabled(prefs),
            personalizeHomeEnabled = readPersonalizeHomeEnabled(prefs),
            numberPresets = readNumberPresets(prefs),
            ambientAutoStartSeconds = readAmbientAutoStartSeconds(prefs),
            visualizerPresetId = readVisualizerPresetId(prefs),
            visualizerPresetMode = readVisualizerPresetMode(prefs),
            visualizerAutoChangeSeconds = readVisualizerAutoChangeSeconds(prefs),
            visualizerIntensity = readVisualizerIntensity(prefs),
            visualizerInfoMode = readVisualizerInfoMode(prefs),
            visualizerAutomationPoolIds = readIdSet(prefs, KEY_VIZ_AUTOMATION_POOL),
            visualizerFavoriteIds = readIdSet(prefs, KEY_VIZ_FAVORITES)
        )
        // Emission happens only after every field is read. It suspends until the downstream
        // collector returns, so upstream collection waits on the consumer.
        downstream.emit(settingsSnapshot)
    }
}
