/*
 * Holds one immutable snapshot of the user's settings as a data class, so a changed setting comes
 * from copy() on an existing value, and two snapshots are equal when every field matches.
 */
package net.torlazo.radio.data.local

import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.StationCountryPreferences

/**
 * Every field has a default, so UserPreferences() alone gives a complete value; nullable fields
 * such as stationCountryOnboardingCompleted keep null apart from false, and the single
 * browseCategoryKey and browseLanguageKey sit beside their set forms without this class linking
 * them.
 */
data class UserPreferences(
    val favoriteIds: Set<String> = emptySet(),
    val recentIds: List<String> = emptyList(),
    val selectedStationId: String? = null,
    val sleepTimerDeadlineEpochMs: Long? = null,
    val browseCountryCodes: Set<String> = emptySet(),
    val stationCountryPreferences: StationCountryPreferences = StationCountryPreferences.DEFAULT,
    val stationCountryOnboardingCompleted: Boolean? = null,
    val browseCategoryKey: String? = null,
    val browseLanguageKey: String? = null,
    val browseCategoryKeys: Set<String> = emptySet(),
    val browseLanguageKeys: Set<String> = emptySet(),
    val browseCodecKeys: Set<String> = emptySet(),
    val browseBitrateKeys: Set<String> = emptySet(),
    val browseSortMode: StationSortMode = StationSortMode.Recommended,
    val wakeAlarm: WakeAlarmConfig = WakeAlarmConfig(),
    val visualizerEnabled: Boolean = true,
    val personalizeHomeEnabled: Boolean = true,
    val numberPresets: Map<Int, String> = emptyMap(),
    val ambientAutoStartSeconds: Int = 0,
    val visualizerPresetId: String = "",
    val visualizerPresetMode: String = "",
    val visualizerAutoChangeSeconds: Int = 60,
    val visualizerIntensity: String = "",
    val visualizerInfoMode: String = "",
    val visualizerAutomationPoolIds: Set<String> = emptySet(),
    val visualizerFavoriteIds: Set<String> = emptySet()
)
