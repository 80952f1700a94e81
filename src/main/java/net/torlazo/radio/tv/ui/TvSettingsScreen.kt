/*
 * Draws the TV settings as one composable. A saved destination value chooses what is shown: the
 * top list, a group list, an info page, the station country picker or the visualizer pool editor.
 * A preset selector can be drawn on top of any of them. The local `rowFor` turns each `TvSetting`
 * into a `SettingRow` holding a title, the current value and an optional action. `SettingsList`
 * and `SettingsRowItem` draw those rows as focusable cards. Values come from the collected view
 * model flows and `state`; actions call view model setters, and the changed values come back
 * through those same sources on the next recomposition.
 */
package net.torlazo.radio.tv.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.torlazo.radio.R
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.playback.SleepTimerLogic
import net.torlazo.radio.tv.TvAmbientAutoStart
import net.torlazo.radio.tv.TvSetting
import net.torlazo.radio.tv.TvSettingsDestination
import net.torlazo.radio.tv.TvSettingsGroup
import net.torlazo.radio.tv.home.TvHomeSyncScheduler
import net.torlazo.radio.tv.visualizer.TvVisualizerAutoInterval
import net.torlazo.radio.tv.visualizer.TvVisualizerAutomationPool
import net.torlazo.radio.tv.visualizer.TvVisualizerInfoMode
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode
import net.torlazo.radio.tv.visualizer.TvVisualizerPresets
import net.torlazo.radio.ui.AppLanguageOption
import net.torlazo.radio.ui.PrivacyPolicyUrl
import net.torlazo.radio.ui.RadioPlayerUiState
import net.torlazo.radio.ui.RadioPlayerViewModel

/** One settings row as shown: its title, its current value, and what selecting it does. */
private class SettingRow(val title: String, val value: String?, val onSelect: (() -> Unit)?)

/**
 * TV settings. The list shows the General rows of [TvSetting.groupedOnTv] and one entry for each
 * further group; the groups, the info rows (About, Help, Privacy), the station countries and the
 * visualizer pool open as sub-screens of [TvSettingsDestination]. Back leaves a sub-screen for
 * the screen it was opened from.
 */
@Composable
internal fun TvSettingsScreen(
    state: RadioPlayerUiState,
    viewModel: RadioPlayerViewModel,
    versionName: String,
    onCycleLanguage: () -> Unit,
    onOpenNumberPresets: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * rememberSaveable keeps the open sub-screen across activity recreation, so the screen comes
     * back where it was. The selector flag and the done set below use plain remember, so they
     * reset to their defaults instead.
     */
    var destination by rememberSaveable { mutableStateOf(TvSettingsDestination.List) }
    /**
     * While true, `TvPresetSelector` is drawn over the current destination. Picking a preset or
     * dismissing the selector sets this back to false.
     */
    var showPresetSelector by remember { mutableStateOf(false) }
    // Rows whose action ran, so they show their "done" text.
    var done by remember { mutableStateOf(emptySet<TvSetting>()) }
    /**
     * These flows are collected with the lifecycle, so they only update while the screen is at
     * least STARTED. Each new value recomposes the rows that read it, so a row shows its new value
     * right after its own setter runs.
     */
    val ambientSeconds by viewModel.ambientAutoStartSeconds.collectAsStateWithLifecycle()
    val presetId by viewModel.visualizerPresetId.collectAsStateWithLifecycle()
    val presetMode by viewModel.visualizerPresetMode.collectAsStateWithLifecycle()
    val autoInterval by viewModel.visualizerAutoChangeInterval.collectAsStateWithLifecycle()
    val intensity by viewModel.visualizerIntensity.collectAsStateWithLifecycle()
    val infoMode by viewModel.visualizerInfoMode.collectAsStateWithLifecycle()
    val poolIds by viewModel.visualizerAutomationPoolIds.collectAsStateWithLifecycle()
    val favoriteIds by viewModel.visualizerFavoriteIds.collectAsStateWithLifecycle()
    /**
     * Computed once. It is the full list of choices for the automation-pool helpers, the pool
     * count row, the pool screen and the selector's enabled set.
     */
    val allPresetIds = remember { TvVisualizerPresets.all.map { it.id } }
    val context = LocalContext.current

    /**
     * Enabled only away from the top list, so Back on the list goes to whatever handles Back
     * outside this screen. About, Help and Privacy return to the About group and the pool returns
     * to the Visualizer group. The groups and the station countries return to the list.
     */
    BackHandler(enabled = destination != TvSettingsDestination.List) {
        destination = when (destination) {
            TvSettingsDestination.About, TvSettingsDestination.Help, TvSettingsDestination.Privacy ->
                TvSettingsDestination.AboutGroup
            TvSettingsDestination.VisualizerPool -> TvSettingsDestination.Visualizer
            else -> TvSettingsDestination.List
        }
    }

    /**
     * A local composable so it can call stringResource. It is rebuilt on every recomposition, so
     * each action lambda captures the values as they were then. For example, the visualizer toggle
     * sends the opposite of the `visualizerEnabled` that the row is currently showing.
     */
    @Composable
    fun rowFor(setting: TvSetting): SettingRow = when (setting) {
        // The shown value is worked out from the locale tags AppCompatDelegate currently applies,
        // not from stored state. The caller's `onCycleLanguage` changes them.
        TvSetting.Language -> SettingRow(
            stringResource(R.string.settings_language_title),
            stringResource(
                when (AppLanguageOption.fromLocaleTags(AppCompatDelegate.getApplicationLocales().toLanguageTags())) {
                    AppLanguageOption.System -> R.string.language_system
                    AppLanguageOption.English -> R.string.language_english
                    AppLanguageOption.Slovenian -> R.string.language_slovenian
                },
            ),
            onCycleLanguage,
        )
        // Pressing the row flips the value shown in `state`; the new value comes back through
        // `state` on the next recomposition.
        TvSetting.VisualizerToggle -> SettingRow(
            stringResource(R.string.settings_visualizer_title),
            onOff(state.visualizerEnabled),
        ) { viewModel.onSetVisualizerEnabled(!state.visualizerEnabled) }
        // While the timer runs, the value shows the formatted remaining time; otherwise it shows
        // the off text.
        TvSetting.SleepTimer -> SettingRow(
            stringResource(R.string.tv_settings_sleep_timer),
            if (state.sleepTimer.isActive) {
                stringResource(R.string.sleep_timer_remaining_format, SleepTimerLogic.formatRemaining(state.sleepTimer.remainingMs))
            } else {
                stringResource(R.string.tv_settings_sleep_off)
            },
        ) {
            // Each press moves to the next preset length; past the longest the timer is cancelled.
            val presets = SleepTimerLogic.PRESET_MINUTES
            // An inactive timer gives null here, so the first press starts the first preset. If
            // the timer is on the last preset, indexOf + 1 is past the end, getOrNull gives null
            // and the timer is cancelled. A selected length not in the list gives indexOf −1, and
            // −1 + 1 selects the first preset.
            val currentMinutes = state.sleepTimer.selectedPresetMinutes.takeIf { state.sleepTimer.isActive }
            val next = if (currentMinutes == null) presets.first() else presets.getOrNull(presets.indexOf(currentMinutes) + 1)
            if (next == null) SleepTimerCancelRef(viewModel).invoke() else SleepTimerPresetRef(viewModel).invoke(next)
        }
        // The value shows the current total station count; the row's action is the `RefreshRef`
        // built from the view model.
        TvSetting.CatalogRefresh -> SettingRow(
            stringResource(R.string.settings_catalog_refresh),
            stringResource(R.string.settings_catalog_count, state.totalStationCount),
            RefreshRef(viewModel),
        )
        // In ALL mode the summary text is shown. In any other mode the value is the number of
        // selected countries, and it reads 0 when none are selected. Pressing opens the country
        // sub-screen.
        TvSetting.StationCountries -> SettingRow(
            stringResource(R.string.station_countries_title),
            if (state.stationCountryPreferences.mode == CountryFilterMode.ALL) {
                stringResource(R.string.station_countries_summary_all)
            } else {
                stringResource(R.string.station_countries_summary_count, state.stationCountryPreferences.selectedCountries.size)
            },
        ) { destination = TvSettingsDestination.StationCountries }
        TvSetting.PersonalizeHome -> SettingRow(
            stringResource(R.string.settings_personalize_home_title),
            onOff(state.personalizeHomeEnabled),
        ) { viewModel.onSetPersonalizeHome(!state.personalizeHomeEnabled) }
        // Before the reset this shows a hint; after it, the done text. The done state lives only
        // in the remembered set, so it is gone once the screen leaves composition.
        TvSetting.ResetListeningProfile -> SettingRow(
            stringResource(R.string.settings_reset_listening_profile),
            if (setting in done) stringResource(R.string.settings_reset_listening_profile_done)
            else stringResource(R.string.settings_reset_listening_profile_hint),
        ) {
            ResetListeningProfileRef(viewModel).invoke()
            done = done + setting
        }
        // The action is null, so `SettingsRowItem` passes enabled = false to tvSelectable. The row
        // only shows information and has nothing to run.
        TvSetting.TvHomeChannel -> SettingRow(
            stringResource(R.string.tv_settings_tv_home_your_radio),
            stringResource(R.string.tv_settings_tv_home_active),
            null,
        )
        // Before the reset the value is null and only the title is drawn. The action clears the
        // hidden recommendations, schedules a TV home sync with the reset reason, and marks the
        // row done so the done text appears.
        TvSetting.ResetHiddenHomeRecs -> SettingRow(
            stringResource(R.string.settings_reset_hidden_home_recs),
            if (setting in done) stringResource(R.string.settings_reset_hidden_home_recs_done) else null,
        ) {
            viewModel.onResetHiddenTvHomeRecommendations()
            TvHomeSyncScheduler.schedule(context, TvHomeSyncScheduler.REASON_RESET_SUPPRESSION)
            done = done + setting
        }
        // Opening number presets is left to the caller through `onOpenNumberPresets`; the row
        // shows no value.
        TvSetting.NumberPresets -> SettingRow(stringResource(R.string.tv_number_presets_title), null, onOpenNumberPresets)
        // The option is worked out from the stored seconds. Pressing stores the seconds of the
        // next option, so the row steps through Never, 30 s, 60 s and 2 min in the order `next`
        // defines.
        TvSetting.AmbientAutoStart -> {
            val option = TvAmbientAutoStart.fromSeconds(ambientSeconds)
            SettingRow(
                stringResource(R.string.tv_ambient_open),
                stringResource(
                    when (option) {
                        TvAmbientAutoStart.Never -> R.string.tv_ambient_never
                        TvAmbientAutoStart.Sec30 -> R.string.tv_ambient_after_30s
                        TvAmbientAutoStart.Sec60 -> R.string.tv_ambient_after_60s
                        TvAmbientAutoStart.Min2 -> R.string.tv_ambient_after_2m
                    },
                ),
            ) { viewModel.onSetAmbientAutoStart(TvAmbientAutoStart.next(option).seconds) }
        }
        // Unlike the cycling rows, this one opens the overlay selector. The value is the display
        // name of the preset found by `byId` for the stored id.
        TvSetting.VisualizerPreset -> SettingRow(
            stringResource(R.string.tv_viz_preset_title),
            stringResource(TvVisualizerPresets.byId(presetId).displayNameRes),
        ) { showPresetSelector = true }
        // Pressing stores `presetMode.next()`; the label maps MANUAL, AUTO and RANDOM.
        TvSetting.VisualizerMode -> SettingRow(
            stringResource(R.string.tv_viz_mode_title),
            stringResource(
                when (presetMode) {
                    TvVisualizerPresetMode.MANUAL -> R.string.tv_viz_mode_manual
                    TvVisualizerPresetMode.AUTO -> R.string.tv_viz_mode_auto
                    TvVisualizerPresetMode.RANDOM -> R.string.tv_viz_mode_random
                },
            ),
        ) { viewModel.onSetVisualizerPresetMode(presetMode.next()) }
        // Each press stores the next interval; the label covers all five intervals, from 15 s to
        // 300 s.
        TvSetting.VisualizerAutoChange -> SettingRow(
            stringResource(R.string.tv_viz_autochange_title),
            stringResource(
                when (autoInterval) {
                    TvVisualizerAutoInterval.S15 -> R.string.tv_viz_autochange_15s
                    TvVisualizerAutoInterval.S30 -> R.string.tv_viz_autochange_30s
                    TvVisualizerAutoInterval.S60 -> R.string.tv_viz_autochange_60s
                    TvVisualizerAutoInterval.S120 -> R.string.tv_viz_autochange_120s
                    TvVisualizerAutoInterval.S300 -> R.string.tv_viz_autochange_300s
                },
            ),
        ) { viewModel.onSetVisualizerAutoChangeInterval(autoInterval.next()) }
        // The count is the number of enabled presets, worked out from all preset ids and the
        // stored pool ids. Pressing opens the pool editor.
        TvSetting.VisualizerAutomationPool -> SettingRow(
            stringResource(R.string.tv_viz_pool_title),
            stringResource(R.string.tv_viz_pool_count, TvVisualizerAutomationPool.enabledCount(allPresetIds, poolIds)),
        ) { destination = TvSettingsDestination.VisualizerPool }
        TvSetting.VisualizerIntensity -> SettingRow(
            stringResource(R.string.tv_viz_intensity_title),
            stringResource(intensityLabel(intensity)),
        ) {
            // Cycles Calm → Normal → High → Calm.
            viewModel.onSetVisualizerIntensity(TvVisualizerIntensity.entries[(intensity.ordinal + 1) % TvVisualizerIntensity.entries.size])
        }
        // Pressing stores the next info mode; the label covers ALWAYS, ON_CHANGE and NEVER.
        TvSetting.VisualizerInfo -> SettingRow(
            stringResource(R.string.tv_viz_info_title),
            stringResource(
                when (infoMode) {
                    TvVisualizerInfoMode.ALWAYS -> R.string.tv_viz_info_always
                    TvVisualizerInfoMode.ON_CHANGE -> R.string.tv_viz_info_on_change
                    TvVisualizerInfoMode.NEVER -> R.string.tv_viz_info_never
                },
            ),
        ) { viewModel.onSetVisualizerInfoMode(infoMode.next()) }
        // The three info rows share a single branch. When `forInfoRow` returns null, pressing the
        // row does nothing and the destination stays as it is.
        TvSetting.About, TvSetting.Help, TvSetting.Privacy -> SettingRow(
            stringResource(
                when (setting) {
                    TvSetting.About -> R.string.about_title
                    TvSetting.Help -> R.string.help_title
                    else -> R.string.privacy_title
                },
            ),
            null,
        ) { TvSettingsDestination.forInfoRow(setting)?.let { destination = it } }
        TvSetting.RateApp -> SettingRow(stringResource(R.string.settings_rate_app), null) {
            // The store page of this app; a device without a store app has nothing to open.
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: ActivityNotFoundException) {
            }
        }
        // Shows the caller's version name; it has no action.
        TvSetting.AppVersion -> SettingRow(stringResource(R.string.tv_settings_version), versionName, null)
    }

    // The bars visualizer draws on every TV, so its switch is always offered.
    val groups = TvSetting.groupedOnTv(visualizerAvailableOnTv = true)
    /**
     * Box stacks its children, so the selector drawn after the destination sits on top of it.
     */
    Box(modifier.fillMaxSize()) {
        when (destination) {
            TvSettingsDestination.List -> {
                // The top list shows the General rows first, then one entry for each of the two
                // further groups. The About entry shows the version name as its value.
                val groupEntries = listOf(
                    SettingRow(stringResource(R.string.tv_settings_group_visualizer), null) {
                        destination = TvSettingsDestination.Visualizer
                    },
                    SettingRow(stringResource(R.string.tv_settings_group_about), versionName) {
                        destination = TvSettingsDestination.AboutGroup
                    },
                )
                // getValue throws if the key is missing, so `groupedOnTv` must return the General,
                // Visualizer and About groups.
                SettingsList(
                    title = stringResource(R.string.tv_nav_settings),
                    rows = groups.getValue(TvSettingsGroup.General).map { rowFor(it) } + groupEntries,
                )
            }
            TvSettingsDestination.Visualizer -> SettingsList(
                title = stringResource(R.string.tv_settings_group_visualizer),
                rows = groups.getValue(TvSettingsGroup.Visualizer).map { rowFor(it) },
            )
            TvSettingsDestination.AboutGroup -> SettingsList(
                title = stringResource(R.string.tv_settings_group_about),
                rows = groups.getValue(TvSettingsGroup.About).map { rowFor(it) },
            )
            // The About page shows the full body, then a line with the formatted version.
            TvSettingsDestination.About -> InfoScreen(
                stringResource(R.string.about_title),
                listOf(stringResource(R.string.about_body_full), stringResource(R.string.settings_version_format, versionName)),
            )
            TvSettingsDestination.Help -> InfoScreen(
                stringResource(R.string.help_title),
                listOf(stringResource(R.string.help_body_full)),
            )
            // The URL is shown only when `PrivacyPolicyUrl.isValid` accepts it. Otherwise the page
            // shows the no-URL body and a note instead.
            TvSettingsDestination.Privacy -> {
                val url = stringResource(R.string.privacy_policy_url)
                InfoScreen(
                    stringResource(R.string.privacy_title),
                    if (PrivacyPolicyUrl.isValid(url)) {
                        listOf(stringResource(R.string.privacy_body_with_url), url)
                    } else {
                        listOf(stringResource(R.string.privacy_body_no_url), stringResource(R.string.privacy_url_missing_note))
                    },
                )
            }
            // Applying the new scope and closing both return to the top list, the same place the
            // BackHandler sends this screen.
            TvSettingsDestination.StationCountries -> TvStationCountriesScreen(
                preferences = state.stationCountryPreferences,
                availableCountries = state.availableCountryOptions,
                onApply = {
                    ApplyStationCountryScopeRef(viewModel).invoke(it)
                    destination = TvSettingsDestination.List
                },
                onClose = { destination = TvSettingsDestination.List },
            )
            // Each pool change is written straight through the view model setter. Back returns to
            // the Visualizer group.
            TvSettingsDestination.VisualizerPool -> VisualizerPoolScreen(
                allIds = allPresetIds,
                storedIds = poolIds,
                currentPresetId = presetId,
                onSetPool = viewModel::onSetVisualizerAutomationPool,
            )
        }
        // Picking stores the preset and closes the selector; dismissing only closes it. Favorites
        // and the automation set are passed in so the selector can mark presets with them.
        if (showPresetSelector) {
            TvPresetSelector(
                currentPresetId = presetId,
                theme = state.stationTheme,
                onPick = {
                    viewModel.onSetVisualizerPresetId(it)
                    showPresetSelector = false
                },
                onDismiss = { showPresetSelector = false },
                favoriteIds = favoriteIds,
                automationEnabledIds = TvVisualizerAutomationPool.enabledSet(allPresetIds, poolIds),
                onToggleFavorite = viewModel::onToggleVisualizerFavorite,
            )
        }
    }
}

/**
 * Returns the shared on or off label for the boolean rows.
 */
@Composable
private fun onOff(on: Boolean): String =
    stringResource(if (on) R.string.home_toggle_on else R.string.home_toggle_off)

/** A titled list of settings rows; focus lands on the first row when it opens. */
@Composable
private fun SettingsList(title: String, rows: List<SettingRow>) {
    // Attached only to the first row. If there are no rows it is never attached, and requestFocus
    // then throws, which runCatching absorbs.
    val first = remember { FocusRequester() }
    // Waits a frame, until the list has composed its first row.
    LaunchedEffect(title) {
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = tvFocusSafe),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is the lazy column's first item, so the rows start at item 1 and focus skips
        // the header.
        item { TvSectionHeader(title, MaterialTheme.colorScheme.primary, Modifier.padding(bottom = 8.dp)) }
        // Only index 0 gets the focus requester; every other row gets a plain Modifier.
        items(rows.size) { index ->
            SettingsRowItem(rows[index], if (index == 0) Modifier.focusRequester(first) else Modifier)
        }
    }
}

@Composable
private fun SettingsRowItem(row: SettingRow, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    // Joins the title and the value for accessibility, for example "Visualizer, On". A row with a
    // null value reads as its title alone.
    val description = listOfNotNull(row.title, row.value).joinToString(", ")
    val action = row.onSelect
    // Rows without an action are passed enabled = false, so they cannot be selected. The modifier
    // order puts the selection visuals outside the panel and the padding inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 960.dp)
            .tvSelectable(accent, enabled = action != null, shape = TvShapes.card) { action?.invoke() }
            .tvPanel(TvShapes.card)
            .padding(horizontal = 22.dp, vertical = 16.dp)
            .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the title take all the width the value does not use. Both texts stay on
        // one line and end in an ellipsis when too long.
        Text(
            row.title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        row.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A text page (About, Help, Privacy); the body takes focus so it can be read and left with Back. */
@Composable
private fun InfoScreen(title: String, paragraphs: List<String>) {
    // Focus is requested the same way as in `SettingsList`: wait one frame, then try, ignoring any
    // failure.
    val focus = remember { FocusRequester() }
    LaunchedEffect(title) {
        withFrameNanos { }
        runCatching { focus.requestFocus() }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TvSectionHeader(title, MaterialTheme.colorScheme.primary)
        // The body is made selectable with an empty action only so that it can take D-pad focus;
        // pressing it does nothing.
        Column(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .focusRequester(focus)
                .tvSelectable(MaterialTheme.colorScheme.primary, shape = TvShapes.panel) {}
                .tvPanel(TvShapes.panel)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            paragraphs.forEach {
                Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * Which visualizers the automatic modes rotate through: one toggle per preset, plus enable-all
 * and disable-all (which keeps the current preset). The last enabled one cannot be turned off.
 */
@Composable
private fun VisualizerPoolScreen(
    allIds: List<String>,
    storedIds: Set<String>,
    currentPresetId: String,
    onSetPool: (Set<String>) -> Unit,
) {
    // Recomputed from the stored ids on every recomposition, so each row's on or off state follows
    // the latest pool.
    val enabled = TvVisualizerAutomationPool.enabledSet(allIds, storedIds)
    // Set on every press of a preset row: true only when turning the preset off is refused by
    // `canDisable`, false otherwise. The enable-all and disable-all rows leave it as it is.
    var warn by remember { mutableStateOf(false) }
    val rows = buildList {
        // Enables every preset at once.
        add(SettingRow(stringResource(R.string.tv_viz_pool_enable_all), null) { onSetPool(TvVisualizerAutomationPool.enableAll(allIds)) })
        add(
            SettingRow(stringResource(R.string.tv_viz_pool_disable_all), null) {
                // The current preset is the only one left enabled, so the rotation is not left
                // empty.
                onSetPool(TvVisualizerAutomationPool.disableAllExcept(allIds, currentPresetId))
            },
        )
        // One row for each preset, in the order of `TvVisualizerPresets.all`. The value text says
        // whether the preset is in the automation pool.
        TvVisualizerPresets.all.forEach { preset ->
            val on = preset.id in enabled
            add(
                SettingRow(
                    stringResource(preset.displayNameRes),
                    stringResource(if (on) R.string.tv_viz_cd_automation_on else R.string.tv_viz_cd_automation_off),
                ) {
                    // The warning is worked out from the ids as they stand before this press. The
                    // toggle request is passed to `onSetPool` either way.
                    warn = on && !TvVisualizerAutomationPool.canDisable(allIds, storedIds, preset.id)
                    onSetPool(TvVisualizerAutomationPool.toggled(allIds, storedIds, preset.id, enable = !on))
                },
            )
        }
    }
    // When shown, the warning sits above the list in the error color.
    Column(Modifier.fillMaxSize()) {
        if (warn) {
            Text(
                stringResource(R.string.tv_viz_pool_min_one),
                modifier = Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The title stays the same, so presses do not run the list's focus effect again and focus
        // stays on the pressed row.
        SettingsList(title = stringResource(R.string.tv_viz_pool_title), rows = rows)
    }
}
