/*
 * Runs the first-run country setup. It suggests a country from the device's primary locale, lets
 * the user edit a draft collection of country codes, and finishes by passing
 * StationCountryPreferences to onComplete. The draft and a flag for the full selector are held in
 * remember state. While the flag is set, StationCountrySelectionScreen replaces this layout. Its
 * result either completes setup (ALL) or replaces the draft and returns here. CountryCheckRow
 * draws each toggleable row.
 */
package net.torlazo.radio.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.FirstRunCountrySuggestion
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.ui.theme.StationTheme

@Composable
fun FirstRunCountrySetupScreen(
    theme: StationTheme,
    availableCountries: List<CountryOption>,
    fullCatalogStationCount: Int,
    onComplete: (StationCountryPreferences) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Registered on every composition, including while the full selector is shown. System back
    // reaches onBack unless a handler registered later takes it.
    BackHandler(onBack = onBack)
    // The region of the primary locale is the only input, besides the available codes, used to
    // pick the suggestion and the initial draft.
    val localeCountry = LocalConfiguration.current.locales[0].country
    // Rebuilt only when availableCountries changes, so the suggestion below is not recomputed on
    // every recomposition.
    val availableCodes = remember(availableCountries) {
        availableCountries.map(CountryOption::code).toSet()
    }
    val suggestedCode = remember(localeCountry, availableCodes) {
        FirstRunCountrySuggestion.suggestedCode(localeCountry, availableCodes)
    }
    // Has no keys, so the initial draft is computed once. Later changes to the locale or the
    // country list never overwrite the user's edits.
    var draft by remember {
        mutableStateOf(FirstRunCountrySuggestion.initialDraft(localeCountry, availableCodes))
    }
    var showFullSelector by remember { mutableStateOf(false) }

    val locale = LocalConfiguration.current.locales[0]

    // Returns early so that only the full selector composes. The draft is remembered above this
    // branch, so it survives the round trip.
    if (showFullSelector) {
        StationCountrySelectionScreen(
            theme = theme,
            preferences = StationCountryPreferences.of(CountryFilterMode.SELECTED, draft),
            availableCountries = availableCountries,
            fullCatalogStationCount = fullCatalogStationCount,
            onApply = { preferences ->
                // Choosing "all" in the full selector finishes setup; a selection returns to this screen.
                if (preferences.mode == CountryFilterMode.ALL) {
                    onComplete(preferences)
                } else {
                    // Replaces the draft wholesale with the selector's choice; it is not merged
                    // with the old draft.
                    draft = preferences.selectedCountries
                    showFullSelector = false
                }
            },
            onBack = { showFullSelector = false },
            modifier = modifier,
        )
        return
    }

    // Sums station counts only for available countries whose code is in the draft. Codes missing
    // from the list add nothing. For example, a draft of "DE" with 30 stations and "FR" with 12
    // gives 42.
    val filteredStationCount = remember(availableCountries, draft) {
        availableCountries
            .filter { it.code in draft }
            .sumOf(CountryOption::stationCount)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .semantics { testTag = "first_run_countries_screen" },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.first_run_countries_title),
            color = theme.textMain,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.first_run_countries_body),
            color = theme.textMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // This row stays visible even when unchecked, so the suggestion can be re-added. The other
        // rows disappear once removed.
        if (suggestedCode != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.first_run_countries_suggested),
                color = theme.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
            val suggestedName = CountryDisplayNames.displayName(suggestedCode, locale)
            // Null when the suggested code has no entry in the list, and the row then shows no
            // count.
            val suggestedCount = availableCountries.firstOrNull { it.code == suggestedCode }?.stationCount
            CountryCheckRow(
                label = suggestedName,
                count = suggestedCount,
                checked = suggestedCode in draft,
                onToggle = {
                    draft = if (suggestedCode in draft) draft - suggestedCode else draft + suggestedCode
                },
                testTagValue = "first_run_suggested_country",
            )
        }
        // Excludes the suggestion so it is not listed twice. The rest are ordered by code, not by
        // display name.
        val selectedWithoutSuggestion = draft
            .filterNot { it == suggestedCode }
            .sorted()
        if (selectedWithoutSuggestion.isNotEmpty()) {
            HorizontalDivider()
            Text(
                text = stringResource(R.string.station_countries_selected_header),
                color = theme.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
            selectedWithoutSuggestion.forEach { code ->
                val name = CountryDisplayNames.displayName(code, locale)
                val count = availableCountries.firstOrNull { it.code == code }?.stationCount
                // Always checked, because only draft members are listed here. Toggling removes the
                // code, and the row vanishes on the next recomposition.
                CountryCheckRow(
                    label = name,
                    count = count,
                    checked = true,
                    onToggle = { draft = draft - code },
                )
            }
        }
        OutlinedButton(
            onClick = { showFullSelector = true },
            modifier = Modifier.semantics { testTag = "first_run_add_more" },
        ) {
            Text(stringResource(R.string.first_run_countries_add_more))
        }
        // The format arguments are the number of drafted codes and the summed station count from
        // above.
        Text(
            text = stringResource(
                R.string.station_countries_footer,
                draft.size,
                filteredStationCount,
            ),
            color = theme.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(4.dp))
        HorizontalDivider()
        // Enabled only for a non-empty draft, so this button never completes with an empty
        // SELECTED set.
        Button(
            onClick = { onComplete(StationCountryPreferences.of(CountryFilterMode.SELECTED, draft)) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { testTag = "first_run_continue" },
            enabled = draft.isNotEmpty(),
        ) {
            Text(stringResource(R.string.first_run_countries_continue))
        }
        // Sends ALL mode while still carrying the current draft inside the preferences.
        TextButton(
            onClick = { onComplete(StationCountryPreferences(CountryFilterMode.ALL, draft)) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { testTag = "first_run_show_all" },
        ) {
            Text(stringResource(R.string.first_run_countries_show_all))
        }
    }
}

/**
 * Makes the whole row the toggle target with a checkbox role. The 48dp minimum height gives a
 * full-size touch target. The test tag is added only when one is given.
 */
@Composable
private fun CountryCheckRow(
    label: String,
    count: Int?,
    checked: Boolean,
    onToggle: () -> Unit,
    testTagValue: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = { onToggle() },
            )
            .then(if (testTagValue != null) Modifier.semantics { testTag = testTagValue } else Modifier)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the checkbox non-interactive, so a tap runs the row's
        // toggleable once instead of two handlers firing.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Omitted when the country's station count is unknown.
        if (count != null) {
            Text(
                text = count.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
