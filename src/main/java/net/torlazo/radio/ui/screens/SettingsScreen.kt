/*
 * Draws the settings tab as one page at a time, chosen by a saveable page value. The system back
 * button and the top-bar arrow both return to the root. The station-countries page is handed whole
 * to `StationCountrySelectionScreen` and returns early. Every other page shares one top app bar
 * and one scrolling column. `SettingsRoot` builds the main list from `RadioPlayerUiState` and
 * reports changes through callbacks, except language, which it applies directly through
 * `AppCompatDelegate`. The privacy and rating entries start external activities inside
 * `runCatching`. `DiagnosticsPage` formats a playback report that can be copied or cleared.
 */
package net.torlazo.radio.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import android.widget.Toast
import net.torlazo.radio.R
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEvent
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticsReport
import net.torlazo.radio.ui.AppLanguageOption
import net.torlazo.radio.ui.DeviceClassifier
import net.torlazo.radio.ui.PrivacyPolicyUrl
import net.torlazo.radio.ui.RadioPlayerUiState
import net.torlazo.radio.ui.SafeExternalUrl

/**
 * The Settings tab: a root list and the pages of [SettingsPage]. Back on a page returns to the
 * root. The root holds the station list info and refresh, station countries, visualizer,
 * personalised home and its resets, language, and the ways to the about, privacy, help and
 * diagnostics pages, rating and the version.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    state: RadioPlayerUiState,
    versionName: String,
    versionCode: Int,
    diagnosticEvents: List<PlaybackDiagnosticEvent>,
    recoveryPhase: String,
    onSetVisualizerEnabled: (Boolean) -> Unit,
    onSetPersonalizeHome: (Boolean) -> Unit,
    onResetListeningProfile: () -> Unit,
    onResetHiddenTvHomeRecommendations: () -> Unit,
    onRefresh: () -> Unit,
    onApplyStationCountryScope: (StationCountryPreferences) -> Unit,
    onClearDiagnostics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `rememberSaveable` keeps the open page across activity recreation, so rotating the device on
    // the Help page stays on Help.
    var page by rememberSaveable { mutableStateOf(SettingsPage.Root) }
    // Back is intercepted only away from the root. On the root, it passes to whatever handles back
    // next.
    BackHandler(enabled = page != SettingsPage.Root) { page = SettingsPage.Root }

    // Station countries draws its own full page and back control, so it takes the caller's
    // modifier and skips the shared top bar and scroll column.
    if (page == SettingsPage.StationCountries) {
        StationCountrySelectionScreen(
            theme = state.stationTheme,
            preferences = state.stationCountryPreferences,
            availableCountries = state.availableCountryOptions,
            fullCatalogStationCount = state.totalStationCount,
            onApply = onApplyStationCountryScope,
            onBack = { page = SettingsPage.Root },
            modifier = modifier,
        )
        return
    }

    Column(modifier = modifier.fillMaxSize().semantics { testTag = "settings_screen" }) {
        // The title follows the current page through `pageTitle`. The back arrow exists only off
        // the root.
        TopAppBar(
            title = { Text(stringResource(pageTitle(page))) },
            navigationIcon = {
                if (page != SettingsPage.Root) {
                    IconButton(onClick = { page = SettingsPage.Root }, modifier = Modifier.semantics { testTag = "settings_back" }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                }
            },
        )
        // The `verticalScroll` wraps every page, so long texts such as help or the diagnostics
        // report scroll instead of being clipped.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The station-countries branch is never reached here, because that page returned
            // above.
            when (page) {
                SettingsPage.Root -> SettingsRoot(
                    state = state,
                    versionName = versionName,
                    onOpen = { page = it },
                    onSetVisualizerEnabled = onSetVisualizerEnabled,
                    onSetPersonalizeHome = onSetPersonalizeHome,
                    onResetListeningProfile = onResetListeningProfile,
                    onResetHiddenTvHomeRecommendations = onResetHiddenTvHomeRecommendations,
                    onRefresh = onRefresh,
                )
                SettingsPage.About -> {
                    Text(stringResource(R.string.about_body_full))
                    Text(stringResource(R.string.settings_version_format, versionName), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                SettingsPage.Privacy -> PrivacyPage()
                SettingsPage.Help -> Text(stringResource(R.string.help_body_full))
                SettingsPage.Diagnostics -> DiagnosticsPage(state, versionName, versionCode, diagnosticEvents, recoveryPhase, onClearDiagnostics)
                SettingsPage.StationCountries -> Unit
            }
        }
    }
}

/**
 * Maps each page to the string resource of its top-bar title.
 */
private fun pageTitle(page: SettingsPage): Int = when (page) {
    SettingsPage.Root -> R.string.tab_settings
    SettingsPage.About -> R.string.about_title
    SettingsPage.Privacy -> R.string.privacy_title
    SettingsPage.Help -> R.string.help_title
    SettingsPage.Diagnostics -> R.string.diagnostics_title
    SettingsPage.StationCountries -> R.string.station_countries_title
}

@Composable
private fun SettingsRoot(
    state: RadioPlayerUiState,
    versionName: String,
    onOpen: (SettingsPage) -> Unit,
    onSetVisualizerEnabled: (Boolean) -> Unit,
    onSetPersonalizeHome: (Boolean) -> Unit,
    onResetListeningProfile: () -> Unit,
    onResetHiddenTvHomeRecommendations: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The context serves the date formats, the toasts and starting the store activity.
    val context = LocalContext.current
    // Both confirmation texts are resolved during composition because `stringResource` cannot be
    // called inside the click lambdas that show the toasts.
    val profileResetDone = stringResource(R.string.settings_reset_listening_profile_done)
    val hiddenResetDone = stringResource(R.string.settings_reset_hidden_home_recs_done)

    GroupTitle(R.string.settings_catalog_title)
    // A null timestamp shows the "unknown" line. Otherwise the epoch millis go through the
    // device's own date and time formats, so the order and 12- or 24-hour clock follow system
    // settings.
    val lastRefresh = state.lastSuccessfulRefreshEpochMs
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_catalog_count, state.totalStationCount)) },
        supportingContent = {
            Column {
                // The source line is omitted when the label is empty or only whitespace.
                if (state.sourceLabel.isNotBlank()) {
                    Text("${stringResource(R.string.settings_catalog_source)}: ${state.sourceLabel}")
                }
                Text(
                    if (lastRefresh == null) {
                        stringResource(R.string.settings_catalog_last_refresh_unknown)
                    } else {
                        "${stringResource(R.string.settings_catalog_last_refresh)}: " +
                            DateFormat.getDateFormat(context).format(lastRefresh) + " " +
                            DateFormat.getTimeFormat(context).format(lastRefresh)
                    },
                )
            }
        },
    )
    OutlinedButton(onClick = onRefresh, modifier = Modifier.semantics { testTag = "settings_refresh" }) {
        Text(stringResource(R.string.settings_catalog_refresh))
    }

    GroupTitle(R.string.station_countries_settings_group)
    val countryPrefs = state.stationCountryPreferences
    // In `ALL` mode the summary is a fixed text. Otherwise it reports how many countries are
    // selected, for example 3 selected gives the count format filled with 3.
    NavRow(
        title = stringResource(R.string.station_countries_open),
        summary = if (countryPrefs.mode == CountryFilterMode.ALL) {
            stringResource(R.string.station_countries_summary_all)
        } else {
            stringResource(R.string.station_countries_summary_count, countryPrefs.selectedCountries.size)
        },
        tag = "settings_station_countries",
    ) { onOpen(SettingsPage.StationCountries) }

    GroupTitle(R.string.settings_visualizer_title)
    SwitchRow(
        title = stringResource(R.string.settings_visualizer_title),
        summary = stringResource(R.string.settings_visualizer_hint),
        checked = state.visualizerEnabled,
        tag = "settings_visualizer",
        onChange = onSetVisualizerEnabled,
    )

    GroupTitle(R.string.settings_smart_home_title)
    SwitchRow(
        title = stringResource(R.string.settings_personalize_home_title),
        summary = stringResource(R.string.settings_personalize_home_body),
        checked = state.personalizeHomeEnabled,
        tag = "settings_personalize_home",
        onChange = onSetPersonalizeHome,
    )
    NavRow(
        title = stringResource(R.string.settings_reset_listening_profile),
        summary = stringResource(R.string.settings_reset_listening_profile_hint),
        tag = "settings_reset_profile",
    ) {
        // The toast appears right after the callback returns, whatever the callback did, since it
        // reports no result.
        onResetListeningProfile()
        Toast.makeText(context, profileResetDone, Toast.LENGTH_SHORT).show()
    }
    NavRow(
        title = stringResource(R.string.settings_reset_hidden_home_recs),
        summary = null,
        tag = "settings_reset_hidden",
    ) {
        onResetHiddenTvHomeRecommendations()
        Toast.makeText(context, hiddenResetDone, Toast.LENGTH_SHORT).show()
    }

    GroupTitle(R.string.settings_language_title)
    Text(stringResource(R.string.settings_language_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The selected chip is derived fresh from AppCompat's stored application locales on each
    // composition, not from UI state.
    val current = AppLanguageOption.fromLocaleTags(AppCompatDelegate.getApplicationLocales().toLanguageTags())
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An option with a null `localeTag` sets an empty locale list, which makes AppCompat
        // follow the system language again.
        AppLanguageOption.entries.forEach { option ->
            FilterChip(
                selected = option == current,
                onClick = {
                    AppCompatDelegate.setApplicationLocales(
                        option.localeTag?.let { LocaleListCompat.forLanguageTags(it) } ?: LocaleListCompat.getEmptyLocaleList(),
                    )
                },
                label = {
                    Text(
                        stringResource(
                            when (option) {
                                // The label `when` lists every option, so a new option cannot
                                // compile without a label.
                                AppLanguageOption.System -> R.string.language_system
                                AppLanguageOption.English -> R.string.language_english
                                AppLanguageOption.Slovenian -> R.string.language_slovenian
                            },
                        ),
                    )
                },
            )
        }
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    NavRow(stringResource(R.string.about_open), null, "settings_about") { onOpen(SettingsPage.About) }
    NavRow(stringResource(R.string.settings_privacy_policy), null, "settings_privacy") { onOpen(SettingsPage.Privacy) }
    NavRow(stringResource(R.string.help_open), null, "settings_help") { onOpen(SettingsPage.Help) }
    NavRow(stringResource(R.string.diagnostics_open), null, "settings_diagnostics") { onOpen(SettingsPage.Diagnostics) }
    // The store link is built from the app's own package name.
    NavRow(stringResource(R.string.settings_rate_app), null, "settings_rate") {
        // `runCatching` drops any failure to start the activity, for example when no app can open
        // the store link. The tap then does nothing.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
    Text(
        text = stringResource(R.string.settings_version_format, versionName),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 12.dp),
    )
}

/** The privacy text; the policy link shows only when the configured address passes [PrivacyPolicyUrl]. */
@Composable
private fun PrivacyPage() {
    val context = LocalContext.current
    // The link is used only if the configured string passes `PrivacyPolicyUrl.isValid` and
    // `SafeExternalUrl.forExternalView` returns a non-null address. Either check failing shows the
    // no-link text instead.
    val url = stringResource(R.string.privacy_policy_url).takeIf { PrivacyPolicyUrl.isValid(it) }
        ?.let { SafeExternalUrl.forExternalView(it) }
    if (url != null) {
        Text(stringResource(R.string.privacy_body_with_url))
        // A failure to open the browser is swallowed by `runCatching`, so the tap has no effect
        // rather than crashing.
        TextButton(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }) {
            Text(stringResource(R.string.privacy_open))
        }
    } else {
        Text(stringResource(R.string.privacy_body_no_url))
        Text(stringResource(R.string.privacy_url_missing_note), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The playback diagnostics report of [PlaybackDiagnosticsReport], with copy and clear. */
@Composable
private fun DiagnosticsPage(
    state: RadioPlayerUiState,
    versionName: String,
    versionCode: Int,
    events: List<PlaybackDiagnosticEvent>,
    recoveryPhase: String,
    onClear: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The empty note is an addition, not a replacement. The report is still formatted and shown
    // below it.
    if (events.isEmpty()) {
        Text(stringResource(R.string.diagnostics_empty), modifier = Modifier.semantics { testTag = "diagnostics_empty" })
    }
    // The report context mixes app version, device fields from `Build` (`orEmpty` turns null into
    // ""), the lower-cased form-factor name and the playback status. The station name prefers the
    // playing station and falls back to the selected one.
    val report = PlaybackDiagnosticsReport.format(
        PlaybackDiagnosticsReport.Context(
            appVersionName = versionName,
            appVersionCode = versionCode,
            androidRelease = Build.VERSION.RELEASE.orEmpty(),
            deviceManufacturer = Build.MANUFACTURER.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            formFactor = DeviceClassifier.of(context).name.lowercase(),
            currentStationName = state.playback.stationName ?: state.selectedStation?.name,
            playbackStatus = state.playback.phase.name,
            recoveryPhase = recoveryPhase,
        ),
        events,
    )
    Text(
        text = report,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.semantics { testTag = "diagnostics_report" },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copy puts exactly the displayed report string on the clipboard. Clear only calls out, so
        // the shown text changes when new events arrive.
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(report)) }) { Text(stringResource(R.string.diagnostics_copy)) }
        OutlinedButton(onClick = onClear) { Text(stringResource(R.string.diagnostics_clear)) }
    }
}

@Composable
private fun GroupTitle(titleRes: Int) {
    Text(
        text = stringResource(titleRes),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

@Composable
private fun NavRow(title: String, summary: String?, tag: String, onClick: () -> Unit) {
    // A null summary gives a null `supportingContent`, so the row has no second line rather than
    // an empty one.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = summary?.let { { Text(it) } },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .semantics { testTag = tag },
    )
}

@Composable
private fun SwitchRow(title: String, summary: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // The `Switch` gets a null `onCheckedChange`, so only the row handles clicks. Tapping anywhere
    // sends `!checked`, and the switch flips once the caller updates `checked`.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(summary) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onChange(!checked) }
            .semantics { testTag = tag },
    )
}
