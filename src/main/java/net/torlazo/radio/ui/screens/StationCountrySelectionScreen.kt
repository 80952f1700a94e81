/*
 * Shows a country picker for the station filter and keeps mode, selection and search query as
 * local Compose state across recompositions. Each available country is paired with a localized
 * name, narrowed by the search query, and split into a selected section and an unselected section,
 * each sorted with the locale's collator. Row taps, the All switch and the bulk buttons change
 * only the draft, and the footer counts follow it. Apply passes a new preferences value to onApply
 * and then calls onBack; Cancel and the system back gesture call onBack alone.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.Collator
import net.torlazo.radio.R
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.util.TextNormalizer

/**
 * Country-filter screen. Edits a draft copy of the preferences so users can
 * cancel without persisting changes; only Apply commits them. Apply is disabled
 * while mode=SELECTED and no country is selected.
 */
@Composable
fun StationCountrySelectionScreen(
    theme: StationTheme,
    preferences: StationCountryPreferences,
    availableCountries: List<CountryOption>,
    fullCatalogStationCount: Int,
    onApply: (StationCountryPreferences) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back goes to onBack without onApply, so the back gesture discards the draft the same
    // way Cancel does.
    BackHandler(enabled = true, onBack = onBack)

    // The remember calls have no keys, so the draft is seeded from preferences only on first
    // composition; a later change to the preferences argument does not reset a draft already on
    // screen.
    val draftMode = remember { mutableStateOf(preferences.mode) }
    val draftSelection = remember {
        mutableStateOf(StationCountryPreferences.sanitizeCodes(preferences.selectedCountries))
    }
    val query = remember { mutableStateOf("") }

    // The first configured locale drives both the country display names and the sort order.
    val locale = LocalConfiguration.current.locales[0]
    val otherLabel = stringResource(R.string.country_other)
    // The code "ZZ" gets the localized "other" label instead of a looked-up name; the pairs are
    // rebuilt only when the country list, locale or that label changes.
    val named = remember(availableCountries, locale, otherLabel) {
        availableCountries.map { option ->
            val display = if (option.code == "ZZ") otherLabel
            else CountryDisplayNames.displayName(option.code, locale)
            option to display
        }
    }
    val collator = remember(locale) { Collator.getInstance(locale) }
    // A blank query keeps every country; otherwise a country stays if the query is found by
    // TextNormalizer.containsFolded in its display name, its code or its own label field.
    val filtered = remember(named, query.value) {
        if (query.value.isBlank()) named
        else named.filter { (option, label) ->
            TextNormalizer.containsFolded(label, query.value) ||
                TextNormalizer.containsFolded(option.code, query.value) ||
                TextNormalizer.containsFolded(option.label, query.value)
        }
    }
    // Both sections are keyed on draftSelection, so toggling a row re-sorts it into the other
    // section on the next recomposition.
    val selectedGroup = remember(filtered, draftSelection.value, collator) {
        filtered.filter { draftSelection.value.contains(it.first.code) }
            .sortedWith { a, b -> collator.compare(a.second, b.second) }
    }
    val otherGroup = remember(filtered, draftSelection.value, collator) {
        filtered.filter { !draftSelection.value.contains(it.first.code) }
            .sortedWith { a, b -> collator.compare(a.second, b.second) }
    }

    // In ALL mode an empty selection can still be applied; only SELECTED mode with nothing chosen
    // blocks Apply.
    val committable = draftMode.value == CountryFilterMode.ALL || draftSelection.value.isNotEmpty()
    // Sums over availableCountries, not the filtered list, so typing a query never changes the
    // footer; e.g. selecting two countries with 120 and 80 stations gives 200, and selected codes
    // missing from the list add nothing.
    val draftStationCount = remember(availableCountries, draftSelection.value) {
        availableCountries.filter { draftSelection.value.contains(it.code) }.sumOf { it.stationCount }
    }
    // In ALL mode the footer shows catalog totals whatever is ticked; e.g. 40 countries and
    // fullCatalogStationCount 5000 show 40 and 5000 even if three rows are checked.
    val footerCountries = if (draftMode.value == CountryFilterMode.ALL) availableCountries.size
        else draftSelection.value.size
    val footerStations = if (draftMode.value == CountryFilterMode.ALL) fullCatalogStationCount
        else draftStationCount

    // Adds the code if it is absent and removes it if present. Any toggle that leaves a selection
    // switches to SELECTED; removing the last code leaves the mode as it was, so SELECTED with
    // nothing chosen becomes uncommittable.
    fun toggle(code: String) {
        draftSelection.value = if (draftSelection.value.contains(code)) draftSelection.value - code
            else draftSelection.value + code
        if (draftSelection.value.isNotEmpty()) draftMode.value = CountryFilterMode.SELECTED
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .semantics { testTag = "station_countries_screen" },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("←") }
            Spacer(Modifier.height(0.dp))
            Text(
                text = stringResource(R.string.station_countries_title),
                style = MaterialTheme.typography.titleLarge,
                color = theme.textMain,
            )
        }
        Text(
            text = stringResource(R.string.station_countries_intro),
            style = MaterialTheme.typography.bodySmall,
            color = theme.textMuted,
        )

        // The whole row carries the toggle and switch semantics. Turning ALL off sets SELECTED and
        // keeps the current selection.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = draftMode.value == CountryFilterMode.ALL,
                    role = Role.Switch,
                ) { allOn ->
                    draftMode.value = if (allOn) CountryFilterMode.ALL else CountryFilterMode.SELECTED
                }
                .semantics { testTag = "all_countries_toggle" },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.filters_all_countries),
                style = MaterialTheme.typography.bodyLarge,
                color = theme.textMain,
            )
            // With onCheckedChange set to null the Switch only shows state, so a tap is handled
            // once by the row's toggleable.
            Switch(
                checked = draftMode.value == CountryFilterMode.ALL,
                onCheckedChange = null,
            )
        }

        HorizontalDivider()

        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (query.value.isNotEmpty()) {
                    // The clear button appears only while there is text, and it resets the query
                    // so the full list comes back.
                    IconButton(onClick = { query.value = "" }) {
                        Icon(Icons.Filled.Clear, contentDescription = null)
                    }
                }
            },
            placeholder = { Text(text = stringResource(R.string.search_countries_placeholder)) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { testTag = "country_search" },
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selects every available code, not only the filtered ones, and forces SELECTED mode.
            TextButton(
                onClick = {
                    draftSelection.value = availableCountries.map { it.code }.toSet()
                    draftMode.value = CountryFilterMode.SELECTED
                },
                modifier = Modifier.semantics { testTag = "select_all_countries" },
            ) { Text(text = stringResource(R.string.station_countries_select_all)) }
            // Clears the selection but leaves the mode alone. In SELECTED mode this disables Apply
            // and shows the hint; in ALL mode Apply stays enabled.
            TextButton(
                onClick = { draftSelection.value = emptySet() },
                modifier = Modifier.semantics { testTag = "clear_countries" },
            ) { Text(text = stringResource(R.string.station_countries_clear)) }
        }

        // Shown exactly while Apply is disabled, since both read committable.
        if (!committable) {
            Text(
                text = stringResource(R.string.station_countries_min_one),
                modifier = Modifier.semantics { testTag = "country_min_one_hint" },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }

        // The weight gives the list the space left after the fixed controls, so the footer and
        // buttons stay on screen.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // An empty filtered list also means both sections are empty, so this message is then
            // the only item.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.country_search_no_matches),
                        color = theme.textMuted,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
            }
            if (selectedGroup.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.station_countries_selected_header), theme) }
                // The "sel_" and "oth_" prefixes keep these keys apart from the other section's
                // keys, so a country gets a new key when it changes section. Codes must be unique
                // in availableCountries because LazyColumn needs unique keys.
                items(selectedGroup.size, key = { "sel_${selectedGroup[it].first.code}" }) { index ->
                    val (option, label) = selectedGroup[index]
                    CountryRow(
                        label = label,
                        count = option.stationCount,
                        selected = draftSelection.value.contains(option.code),
                        onToggle = { toggle(option.code) },
                    )
                }
            }
            if (otherGroup.isNotEmpty()) {
                item { SectionHeader(stringResource(R.string.station_countries_other_header), theme) }
                items(otherGroup.size, key = { "oth_${otherGroup[it].first.code}" }) { index ->
                    val (option, label) = otherGroup[index]
                    CountryRow(
                        label = label,
                        count = option.stationCount,
                        selected = draftSelection.value.contains(option.code),
                        onToggle = { toggle(option.code) },
                    )
                }
            }
        }

        Text(
            text = stringResource(R.string.station_countries_footer, footerCountries, footerStations),
            style = MaterialTheme.typography.bodyMedium,
            color = theme.textMuted,
            modifier = Modifier.semantics { testTag = "country_footer" },
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onBack, modifier = Modifier.semantics { testTag = "country_cancel" }) {
                Text(text = stringResource(R.string.station_countries_cancel))
            }
            Spacer(Modifier.height(0.dp))
            // Disabled while not committable. onApply runs before onBack so the new preferences
            // are handed over before the screen is left.
            TextButton(
                enabled = committable,
                onClick = {
                    onApply(StationCountryPreferences.of(draftMode.value, draftSelection.value))
                    onBack()
                },
                modifier = Modifier.semantics { testTag = "country_apply" },
            ) { Text(text = stringResource(R.string.filters_apply)) }
        }
    }
}

/**
 * Muted section label; the top padding separates the second section from the rows above it.
 */
@Composable
private fun SectionHeader(text: String, theme: StationTheme) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = theme.textMuted,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
}

/**
 * One tappable row with the Checkbox role. The Checkbox's null onCheckedChange leaves the tap to
 * the row, so each tap calls onToggle once.
 */
@Composable
private fun CountryRow(
    label: String,
    count: Int,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = selected, role = Role.Checkbox) { onToggle() }
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = null)
        // The weight pushes the station count to the end, and long names are cut to one line with
        // an ellipsis so the count stays visible.
        Text(
            text = label,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = count.toString(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
