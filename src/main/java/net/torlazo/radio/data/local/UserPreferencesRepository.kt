/*
 * Stores the app's user settings in a Preferences DataStore and exposes them as flows and suspend
 * setters. Reads start from the preferences flow, which is built from the store's data and this
 * repository. Several narrower flows are derived from it with distinctUntilChanged, so their
 * collectors only see real changes. Every setter makes its change inside one dataStore.edit
 * transaction, and several trim or range-check their input first, returning without writing when
 * it is blank or out of range. The companion holds the persisted keys and the helpers that turn
 * raw values into defaults, clamped numbers and cleaned sets; several of its writers remove a key
 * instead of storing an empty or default value, so readers treat absence and the default alike.
 */
package net.torlazo.radio.data.local

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.longPreferencesKey as longKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import androidx.datastore.preferences.core.stringSetPreferencesKey as stringSetKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.alarm.WakeAlarmLogic
import net.torlazo.radio.alarm.WakeAlarmMode
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.SleepTimerStore

/**
 * Implements SleepTimerStore on the same store, so the sleep timer deadline is persisted alongside
 * the other settings; maxRecents defaults to MAX_RECENTS (30).
 */
class UserPreferencesRepository(
    private val dataStore: DataStore<Preferences>,
    internal val maxRecents: Int = MAX_RECENTS,
) : SleepTimerStore {

    /**
     * Every derived read below except tvHomeSuppressedPrograms starts from this flow, which
     * receives the repository itself as well as the raw data flow.
     */
    val preferences: Flow<UserPreferences> = UserPreferencesFlow(dataStore.data, this)

    /**
     * Unlike the flows below, this mapping has no distinctUntilChanged, so every emission of
     * preferences is passed on even when the deadline itself is unchanged.
     */
    override val sleepTimerDeadlineEpochMs: Flow<Long?> = preferences
        .map { values -> values.sleepTimerDeadlineEpochMs }

    val stationCountryPreferences: Flow<StationCountryPreferences> = StationCountryPreferencesFlow(preferences)
        .distinctUntilChanged()

    /**
     * Built from the raw dataStore.data rather than from preferences, so it does not depend on how
     * UserPreferences is assembled.
     */
    val tvHomeSuppressedPrograms: Flow<Set<String>> = TvHomeSuppressedProgramsFlow(dataStore.data)
        .distinctUntilChanged()

    val stationCountryOnboardingState: Flow<StationCountryOnboardingState> = StationCountryOnboardingStateFlow(preferences)
        .distinctUntilChanged()

    /**
     * Takes one snapshot: first() suspends until preferences emits once and then stops collecting,
     * so the caller does not see later changes.
     */
    suspend fun getWakeAlarmConfig(): WakeAlarmConfig = preferences.first().wakeAlarm

    suspend fun setWakeAlarmConfig(config: WakeAlarmConfig) {
        // The whole config is written in one transaction, so readers never observe a partly
        // updated alarm; writeWakeAlarm holds the clamping and removal rules.
        dataStore.edit { prefs -> writeWakeAlarm(prefs, config) }
    }

    suspend fun toggleFavorite(stationId: String) {
        // The read and the flip both happen inside edit, so two concurrent toggles are applied one
        // after the other instead of both working from the same stale value.
        dataStore.edit { prefs -> prefs.toggleFavoriteEdit(stationId) }
    }

    suspend fun setFavorite(stationId: String, favorite: Boolean) {
        dataStore.edit { prefs -> setFavorite(prefs, favorite, stationId) }
    }

    suspend fun selectStation(stationId: String?) {
        // A null id leaves the stored selection untouched; the repository itself is passed to the
        // edit helper along with the id.
        dataStore.edit { prefs -> if (stationId != null) prefs.selectStation(stationId, this) }
    }

    suspend fun clearRecentStations() {
        dataStore.edit { prefs -> prefs.clearRecentStations() }
    }

    suspend fun addTvHomeSuppression(suppressionKey: String) {
        // Trimming happens before the transaction, so " abc " and "abc" become the same entry, and
        // a blank key returns without touching the store.
        val key = suppressionKey.trim()
        if (key.isEmpty()) return
        dataStore.edit { prefs -> prefs.addTvHomeSuppression(key) }
    }

    suspend fun clearTvHomeSuppression() {
        dataStore.edit { prefs -> prefs.clearTvHomeSuppression() }
    }

    suspend fun applyStationCountryPreferences(value: StationCountryPreferences) {
        // Rebuilds the value through StationCountryPreferences.of, the same factory
        // readStationCountryPreferences uses, so what is written has been built the same way as
        // what is read back.
        val sanitized = StationCountryPreferences.of(value.mode, value.selectedCountries)
        dataStore.edit { prefs -> prefs.applyStationCountryPreferences(sanitized) }
    }

    suspend fun setStationCountryMode(mode: CountryFilterMode) {
        dataStore.edit { prefs -> applyStationCountryMode(prefs, mode) }
    }

    suspend fun setStationCountrySelection(codes: Set<String>) {
        dataStore.edit { prefs -> applyStationCountrySelection(prefs, codes) }
    }

    suspend fun ensureStationCountryOnboardingMigration() {
        dataStore.edit { prefs -> prefs.ensureStationCountryOnboardingMigration() }
    }

    suspend fun completeStationCountryOnboarding(value: StationCountryPreferences) {
        // The same rebuild through StationCountryPreferences.of as in
        // applyStationCountryPreferences, done before the onboarding edit.
        val sanitized = StationCountryPreferences.of(value.mode, value.selectedCountries)
        dataStore.edit { prefs -> prefs.completeStationCountryOnboarding(sanitized) }
    }

    suspend fun setBrowseCountries(codes: Set<String>) {
        dataStore.edit { prefs -> setBrowseCountries(prefs, codes) }
    }

    suspend fun setBrowseCategory(key: String?) {
        dataStore.edit { prefs -> setBrowseCategory(prefs, key) }
    }

    suspend fun setBrowseLanguage(key: String?) {
        dataStore.edit { prefs -> setBrowseLanguage(prefs, key) }
    }

    /**
     * Categories and languages each carry a single-value legacy key next to their set key; codecs
     * and bitrates pass null because they have no such key.
     */
    suspend fun setBrowseCategories(keys: Set<String>) {
        setBrowseSet(KEY_BROWSE_CATEGORIES, KEY_BROWSE_CATEGORY, keys)
    }

    suspend fun setBrowseLanguages(keys: Set<String>) {
        setBrowseSet(KEY_BROWSE_LANGUAGES, KEY_BROWSE_LANGUAGE, keys)
    }

    suspend fun setBrowseCodecs(keys: Set<String>) {
        setBrowseSet(KEY_BROWSE_CODECS, null, keys)
    }

    suspend fun setBrowseBitrates(keys: Set<String>) {
        setBrowseSet(KEY_BROWSE_BITRATES, null, keys)
    }

    /**
     * Shared by the four set setters; the set key and the optional legacy key go together to the
     * edit helper in one transaction.
     */
    private suspend fun setBrowseSet(
        setKey: Preferences.Key<Set<String>>,
        legacyKey: Preferences.Key<String>?,
        values: Set<String>,
    ) {
        dataStore.edit { prefs -> setBrowseSet(prefs, legacyKey, values, setKey) }
    }

    suspend fun toggleBrowseCategory(key: String) {
        toggleBrowseSet(KEY_BROWSE_CATEGORIES, KEY_BROWSE_CATEGORY, key)
    }

    suspend fun toggleBrowseLanguage(key: String) {
        toggleBrowseSet(KEY_BROWSE_LANGUAGES, KEY_BROWSE_LANGUAGE, key)
    }

    suspend fun toggleBrowseCodec(key: String) {
        toggleBrowseSet(KEY_BROWSE_CODECS, null, key)
    }

    suspend fun toggleBrowseBitrate(key: String) {
        toggleBrowseSet(KEY_BROWSE_BITRATES, null, key)
    }

    suspend fun setBrowseSortMode(mode: StationSortMode) {
        dataStore.edit { prefs -> setBrowseSortMode(prefs, mode) }
    }

    suspend fun resetBrowseFilters() {
        dataStore.edit { prefs -> prefs.resetBrowseFilters() }
    }

    private suspend fun toggleBrowseSet(
        setKey: Preferences.Key<Set<String>>,
        legacyKey: Preferences.Key<String>?,
        value: String,
    ) {
        // Blank values return before any edit, and the trimmed value is what gets toggled, so
        // padding cannot create a second entry.
        val clean = value.trim().takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { prefs -> prefs.toggleBrowseSetEdit(setKey, legacyKey, clean) }
    }

    override suspend fun setSleepTimerDeadline(deadlineEpochMs: Long?) {
        // A null deadline goes through this same path, which clearSleepTimerDeadline relies on.
        dataStore.edit { prefs -> applySleepTimerDeadline(prefs, deadlineEpochMs) }
    }

    override suspend fun clearSleepTimerDeadline() {
        // Clearing is simply setting null, so both SleepTimerStore writes share one code path.
        setSleepTimerDeadline(null)
    }

    suspend fun setVisualizerEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> applyVisualizerEnabled(prefs, enabled) }
    }

    suspend fun setPersonalizeHomeEnabled(enabled: Boolean) {
        dataStore.edit { prefs -> setPersonalizeHomeEnabled(prefs, enabled) }
    }

    suspend fun setNumberPreset(digit: Int, stationId: String) {
        val clean = stationId.trim()
        // Presets exist only for digits 0 through 9, the same range readNumberPresets and
        // writeNumberPresets accept; for example, digit 10 or a blank id returns without writing.
        if (digit !in 0..9 || clean.isEmpty()) return
        dataStore.edit { prefs -> setNumberPreset(prefs, digit, clean) }
    }

    suspend fun removeNumberPreset(digit: Int) {
        // Digits outside 0..9 return early, since no preset can be stored for them.
        if (digit !in 0..9) return
        dataStore.edit { prefs -> prefs.removeNumberPreset(digit) }
    }

    suspend fun setAmbientAutoStartSeconds(seconds: Int) {
        dataStore.edit { prefs -> setAmbientAutoStartSeconds(prefs, seconds) }
    }

    suspend fun setVisualizerPresetId(id: String) {
        val clean = id.trim()
        // Blank ids return before editing, so this setter cannot clear the stored preset id.
        if (clean.isEmpty()) return
        dataStore.edit { prefs -> applyVisualizerPresetId(prefs, clean) }
    }

    suspend fun setVisualizerPresetMode(name: String) {
        dataStore.edit { prefs -> prefs.putVisualizerPresetMode(name) }
    }

    suspend fun setVisualizerAutoChangeSeconds(seconds: Int) {
        dataStore.edit { prefs -> applyVisualizerAutoChangeSeconds(prefs, seconds) }
    }

    suspend fun setVisualizerIntensity(name: String) {
        dataStore.edit { prefs -> applyVisualizerIntensity(prefs, name) }
    }

    suspend fun setVisualizerInfoMode(name: String) {
        dataStore.edit { prefs -> applyVisualizerInfoMode(prefs, name) }
    }

    suspend fun setVisualizerAutomationPool(ids: Set<String>) {
        dataStore.edit { prefs -> applyVisualizerAutomationPool(prefs, ids) }
    }

    suspend fun setVisualizerFavorites(ids: Set<String>) {
        dataStore.edit { prefs -> applyVisualizerFavorites(prefs, ids) }
    }

    suspend fun toggleVisualizerFavorite(id: String) {
        val clean = id.trim()
        // The same trim-and-skip guard as the other toggles, so a blank id never enters the
        // favorites set.
        if (clean.isEmpty()) return
        dataStore.edit { prefs -> prefs.toggleVisualizerFavoriteEdit(clean) }
    }

    fun resolveAvailable(
        preferences: UserPreferences,
        stationsById: Map<String, RadioStation>,
    ): ResolvedUserStations {
        // mapNotNull drops ids that have no station in the map and keeps the stored order; for
        // example, favoriteIds ["a","b","c"] with only "a" and "c" known gives the stations for a
        // and c.
        val favorites = preferences.favoriteIds.mapNotNull { stationsById[it] }
        val recentStations = preferences.recentIds.mapNotNull { stationsById[it] }
        // A selected id that is missing from the map resolves to null, while the raw id is still
        // returned below.
        val selected = preferences.selectedStationId?.let(stationsById::get)
        // Both the resolved stations and the original id lists are returned, so callers can tell a
        // station that is unavailable right now from one that was never saved.
        return ResolvedUserStations(
            favorites,
            recentStations,
            selected,
            preferences.favoriteIds,
            preferences.recentIds,
            preferences.selectedStationId,
        )
    }

    /**
     * Joins with the ASCII record separator U+001E; values must not contain that character, or
     * they split into several entries when decoded.
     */
    internal fun encodeList(values: List<String>): String = values.joinToString(separator = "\u001E")

    internal fun decodeList(raw: String?): List<String> {
        if (raw == null) return emptyList()
        return raw.split('\u001E').map { it.trim() }.filter { it.isNotEmpty() }
    }

    companion object {
        const val MAX_RECENTS = 30
        /**
         * The same separator character encodeList uses; PRESET_FIELD_SEP splits the digit from the
         * station id inside one record.
         */
        private const val PRESET_RECORD_SEP = '\u001E'
        private const val PRESET_FIELD_SEP = ':'

        /**
         * These name strings are what is persisted, so renaming one makes values saved under the
         * old name invisible to the readers.
         */
        internal val KEY_FAVORITES = stringSetKey("favorite_ids")
        internal val KEY_RECENTS = stringKey("recent_ids")
        internal val KEY_SELECTED = stringKey("selected_station_id")
        internal val KEY_SLEEP_DEADLINE = longKey("sleep_timer_deadline_epoch_ms")
        internal val KEY_BROWSE_COUNTRIES = stringSetKey("browse_country_codes")
        internal val KEY_STATION_COUNTRY_MODE = stringKey("station_country_filter_mode")
        internal val KEY_STATION_COUNTRY_SELECTION = stringSetKey("station_selected_countries")
        internal val KEY_COUNTRY_ONBOARDING_DONE = booleanKey("station_country_onboarding_completed")
        internal val KEY_BROWSE_CATEGORY = stringKey("browse_category_key")
        internal val KEY_BROWSE_LANGUAGE = stringKey("browse_language_key")
        /**
         * The plural set keys sit beside the single-value category and language keys above, and
         * each pair is passed together to setBrowseSet and toggleBrowseSet.
         */
        internal val KEY_BROWSE_CATEGORIES = stringSetKey("browse_category_keys")
        internal val KEY_BROWSE_LANGUAGES = stringSetKey("browse_language_keys")
        internal val KEY_BROWSE_CODECS = stringSetKey("browse_codec_keys")
        internal val KEY_BROWSE_BITRATES = stringSetKey("browse_bitrate_keys")
        internal val KEY_BROWSE_SORT = stringKey("browse_sort_mode")
        internal val KEY_WAKE_ENABLED = booleanKey("wake_alarm_enabled")
        internal val KEY_WAKE_MODE = stringKey("wake_alarm_mode")
        internal val KEY_WAKE_REL_MIN = intKey("wake_alarm_relative_minutes")
        internal val KEY_WAKE_HOUR = intKey("wake_alarm_hour")
        internal val KEY_WAKE_MINUTE = intKey("wake_alarm_minute")
        /**
         * Weekdays are stored as the string set produced by WakeAlarmLogic.encodeWeekdays and are
         * parsed back by decodeWeekdays.
         */
        internal val KEY_WAKE_DAYS = stringSetKey("wake_alarm_weekdays")
        internal val KEY_WAKE_STATION_ID = stringKey("wake_alarm_station_id")
        internal val KEY_WAKE_STATION_NAME = stringKey("wake_alarm_station_name")
        internal val KEY_WAKE_STATION_STREAM = stringKey("wake_alarm_station_stream")
        internal val KEY_WAKE_STATION_LOGO = stringKey("wake_alarm_station_logo")
        internal val KEY_WAKE_STATION_COUNTRY = stringKey("wake_alarm_station_country")
        internal val KEY_WAKE_STATION_CC = stringKey("wake_alarm_station_country_code")
        /**
         * Stored only when positive; readWakeAlarm also treats non-positive values as absent.
         */
        internal val KEY_WAKE_NEXT = longKey("wake_alarm_next_trigger_epoch_ms")

        /**
         * Each missing field falls back to a default: disabled, 15 relative minutes, 07:00, and
         * null station fields. A stored next trigger of 0 or below reads as null. The mode is
         * parsed from its stored name by WakeAlarmMode.fromStorage.
         */
        internal fun readWakeAlarm(prefs: Preferences): WakeAlarmConfig =
            WakeAlarmConfig(
                enabled = prefs[KEY_WAKE_ENABLED] == true,
                mode = WakeAlarmMode.fromStorage(prefs[KEY_WAKE_MODE]),
                relativeMinutes = prefs[KEY_WAKE_REL_MIN] ?: 15,
                hour = prefs[KEY_WAKE_HOUR] ?: 7,
                minute = prefs[KEY_WAKE_MINUTE] ?: 0,
                weekdays = WakeAlarmLogic.decodeWeekdays(prefs[KEY_WAKE_DAYS]),
                stationId = prefs[KEY_WAKE_STATION_ID],
                stationName = prefs[KEY_WAKE_STATION_NAME],
                stationStreamUrl = prefs[KEY_WAKE_STATION_STREAM],
                stationLogoUrl = prefs[KEY_WAKE_STATION_LOGO],
                stationCountry = prefs[KEY_WAKE_STATION_COUNTRY],
                stationCountryCode = prefs[KEY_WAKE_STATION_CC],
                nextTriggerEpochMs = prefs[KEY_WAKE_NEXT]?.takeIf { it > 0L },
            )

        /**
         * Writes every alarm field inside the caller's edit; the mode enum is stored by name.
         */
        internal fun writeWakeAlarm(prefs: MutablePreferences, config: WakeAlarmConfig) {
            fun putOrRemove(
                key: Preferences.Key<String>,
                value: String?,
            ) {
                // Trims and turns blank into null, so a blank station field removes its key and
                // reads back as null rather than "".
                val clean = value?.trim()?.takeIf { it.isNotEmpty() }
                if (clean == null) {
                    prefs.remove(key)
                } else {
                    prefs[key] = clean
                }
            }

            prefs[KEY_WAKE_ENABLED] = config.enabled
            prefs[KEY_WAKE_MODE] = config.mode.name
            prefs[KEY_WAKE_REL_MIN] = config.relativeMinutes
            // Hour and minute are clamped before storing, so hour 25 becomes 23 and minute -5
            // becomes 0; relativeMinutes is stored as given.
            prefs[KEY_WAKE_HOUR] = config.hour.coerceIn(0, 23)
            prefs[KEY_WAKE_MINUTE] = config.minute.coerceIn(0, 59)
            prefs[KEY_WAKE_DAYS] = WakeAlarmLogic.encodeWeekdays(config.weekdays)
            putOrRemove(KEY_WAKE_STATION_ID, config.stationId)
            putOrRemove(KEY_WAKE_STATION_NAME, config.stationName)
            putOrRemove(KEY_WAKE_STATION_STREAM, config.stationStreamUrl)
            putOrRemove(KEY_WAKE_STATION_LOGO, config.stationLogoUrl)
            putOrRemove(KEY_WAKE_STATION_COUNTRY, config.stationCountry)
            putOrRemove(KEY_WAKE_STATION_CC, config.stationCountryCode)
            val next = config.nextTriggerEpochMs
            // Null and non-positive triggers both remove the key, mirroring the takeIf in
            // readWakeAlarm.
            if (next == null || next <= 0L) {
                prefs.remove(KEY_WAKE_NEXT)
            } else {
                prefs[KEY_WAKE_NEXT] = next
            }
        }

        internal val KEY_VISUALIZER_ENABLED = booleanKey("audio_visualizer_enabled")
        internal val KEY_PERSONALIZE_HOME = booleanKey("personalize_home_enabled")

        /** Presets encoded as "digit:stationId" records joined by [PRESET_RECORD_SEP]. */
        internal val KEY_NUMBER_PRESETS = stringKey("tv_number_presets")
        internal val KEY_AMBIENT_AUTOSTART = intKey("tv_ambient_autostart_seconds")
        /**
         * Only these four values are accepted; 0 is what readers return when nothing valid is
         * stored.
         */
        private val AMBIENT_AUTOSTART_VALUES = setOf(0, 30, 60, 120)

        internal val KEY_VISUALIZER_PRESET = stringKey("tv_visualizer_preset")
        internal val KEY_VIZ_MODE = stringKey("tv_visualizer_preset_mode")
        internal val KEY_VIZ_AUTOCHANGE = intKey("tv_visualizer_autochange_seconds")
        internal val KEY_VIZ_INTENSITY = stringKey("tv_visualizer_intensity")
        internal val KEY_VIZ_INFO = stringKey("tv_visualizer_info_mode")
        /**
         * The allowed auto-change intervals; any other stored value reads back as 60.
         */
        internal val VIZ_AUTOCHANGE_VALUES = setOf(15, 30, 60, 120, 300)
        internal val KEY_VIZ_AUTOMATION_POOL = stringSetKey("tv_visualizer_automation_pool")
        internal val KEY_VIZ_FAVORITES = stringSetKey("tv_visualizer_favorites")
        internal val KEY_TV_HOME_SUPPRESSED = stringSetKey("tv_home_suppressed_programs")

        /**
         * Both enable flags default to true when absent, so only an explicit false turns the
         * feature off.
         */
        internal fun readVisualizerEnabled(prefs: Preferences): Boolean =
            prefs[KEY_VISUALIZER_ENABLED] ?: true

        internal fun readPersonalizeHomeEnabled(prefs: Preferences): Boolean =
            prefs[KEY_PERSONALIZE_HOME] ?: true

        /** Number presets as (digit, stationId), in stored order; malformed records are skipped. */
        internal fun readNumberPresets(prefs: Preferences): Map<Int, String> {
            // A missing key yields an empty map.
            val raw = prefs[KEY_NUMBER_PRESETS] ?: return emptyMap()
            val out = linkedMapOf<Int, String>()
            raw.split(PRESET_RECORD_SEP).forEach { entry ->
                val sep = entry.indexOf(PRESET_FIELD_SEP)
                // sep <= 0 skips records with no colon (-1) or with nothing before the colon (0),
                // such as ":abc".
                if (sep <= 0) return@forEach
                // Non-numeric digit text, as in "x:abc", skips the record.
                val digit = entry.substring(0, sep).trim().toIntOrNull()
                    ?: return@forEach
                if (digit !in 0..9) return@forEach
                // Everything after the first colon is the id, so an id that itself contains a
                // colon stays whole.
                val stationId = entry.substring(sep + 1).trim()
                if (stationId.isNotEmpty()) out[digit] = stationId
            }
            return out
        }

        internal fun writeNumberPresets(prefs: MutablePreferences, presets: Map<Int, String>) {
            // Invalid digits and blank ids are dropped and the records sorted by digit, so the
            // stored order is always ascending whatever the input map's order.
            val clean = presets.entries
                .filter { it.key in 0..9 && it.value.isNotBlank() }
                .sortedBy { it.key }
            // An empty result removes the key rather than storing "", which readNumberPresets
            // would read as an empty map anyway.
            if (clean.isEmpty()) {
                prefs.remove(KEY_NUMBER_PRESETS)
            } else {
                // Each id is trimmed; for example, {5=" b", 1="a"} is stored as "1:a" and "5:b"
                // joined by the record separator.
                prefs[KEY_NUMBER_PRESETS] = clean.joinToString(PRESET_RECORD_SEP.toString()) {
                    "${it.key}$PRESET_FIELD_SEP${it.value.trim()}"
                }
            }
        }

        /**
         * Trims each member and drops blanks, which can merge " a" and "a" into one member; a
         * missing key gives an empty set.
         */
        internal fun readIdSet(prefs: Preferences, key: Preferences.Key<Set<String>>): Set<String> =
            prefs[key]?.mapNotNull { value ->
                value.trim().takeIf { it.isNotEmpty() }
            }?.toSet() ?: emptySet()

        internal fun readVisualizerAutomationPool(prefs: Preferences): Set<String> =
            readIdSet(prefs, KEY_VIZ_AUTOMATION_POOL)

        internal fun readVisualizerFavorites(prefs: Preferences): Set<String> =
            readIdSet(prefs, KEY_VIZ_FAVORITES)

        internal fun writeIdSet(
            prefs: MutablePreferences,
            key: Preferences.Key<Set<String>>,
            ids: Set<String>,
        ) {
            // Applies the same cleaning as readIdSet, so the set that is written matches what is
            // read back.
            val clean = ids.mapNotNull { value ->
                value.trim().takeIf { it.isNotEmpty() }
            }.toSet()
            // An empty set removes the key; readIdSet returns an empty set in both cases.
            if (clean.isEmpty()) prefs.remove(key) else prefs[key] = clean
        }

        /**
         * Blank input after trimming deletes the key instead of storing "".
         */
        internal fun putOrRemoveString(
            prefs: MutablePreferences,
            key: Preferences.Key<String>,
            raw: String,
        ) {
            val value = raw.trim()
            if (value.isEmpty()) prefs.remove(key) else prefs[key] = value
        }

        /**
         * A missing key reads as ""; the mode, intensity and info mode readers below behave the
         * same way.
         */
        internal fun readVisualizerPresetId(prefs: Preferences): String =
            prefs[KEY_VISUALIZER_PRESET]?.trim().orEmpty()

        internal fun writeVisualizerPresetId(prefs: MutablePreferences, id: String) {
            val clean = id.trim()
            if (clean.isEmpty()) prefs.remove(KEY_VISUALIZER_PRESET) else prefs[KEY_VISUALIZER_PRESET] = clean
        }

        /** Falls back to 0 when the stored value is missing or not one of the supported values. */
        internal fun readAmbientAutoStartSeconds(prefs: Preferences): Int =
            (prefs[KEY_AMBIENT_AUTOSTART]?.takeIf { it in AMBIENT_AUTOSTART_VALUES } ?: 0)

        internal fun writeAmbientAutoStartSeconds(prefs: MutablePreferences, seconds: Int) {
            // 0 is accepted by reads but is never stored: it and any unsupported value remove the
            // key, so 45, for example, removes it and then reads as 0.
            if (seconds in AMBIENT_AUTOSTART_VALUES && seconds != 0) {
                prefs[KEY_AMBIENT_AUTOSTART] = seconds
            } else {
                prefs.remove(KEY_AMBIENT_AUTOSTART)
            }
        }

        internal fun readVisualizerPresetMode(prefs: Preferences): String =
            prefs[KEY_VIZ_MODE]?.trim().orEmpty()

        /**
         * For example, a stored 45 and a missing key both read as 60.
         */
        internal fun readVisualizerAutoChangeSeconds(prefs: Preferences): Int =
            prefs[KEY_VIZ_AUTOCHANGE]?.takeIf { it in VIZ_AUTOCHANGE_VALUES } ?: 60

        internal fun readVisualizerIntensity(prefs: Preferences): String =
            prefs[KEY_VIZ_INTENSITY]?.trim().orEmpty()

        internal fun readVisualizerInfoMode(prefs: Preferences): String =
            prefs[KEY_VIZ_INFO]?.trim().orEmpty()

        internal fun writeVisualizerEnabled(prefs: MutablePreferences, enabled: Boolean) {
            // False is stored explicitly rather than removed, because an absent value reads as
            // true.
            prefs[KEY_VISUALIZER_ENABLED] = enabled
        }

        /**
         * Each stored code goes through CountryDisplayNames.normalize, and codes for which it
         * returns null are dropped; a missing key gives an empty set.
         */
        internal fun readBrowseCountries(prefs: Preferences): Set<String> =
            prefs[KEY_BROWSE_COUNTRIES]?.mapNotNull(CountryDisplayNames::normalize)?.toSet() ?: emptySet()

        /**
         * The stored mode text goes through CountryFilterMode.fromStorage, and a missing selection
         * becomes an empty set, before StationCountryPreferences.of builds the value.
         */
        internal fun readStationCountryPreferences(prefs: Preferences): StationCountryPreferences =
            StationCountryPreferences.of(
                CountryFilterMode.fromStorage(prefs[KEY_STATION_COUNTRY_MODE]),
                prefs[KEY_STATION_COUNTRY_SELECTION] ?: emptySet(),
            )

        /**
         * Returns null when the flag was never written, which keeps it distinct from an explicit
         * false.
         */
        internal fun readStationCountryOnboardingCompleted(prefs: Preferences): Boolean? =
            prefs[KEY_COUNTRY_ONBOARDING_DONE]
    }
}
