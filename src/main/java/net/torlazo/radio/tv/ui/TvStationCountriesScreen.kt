/*
 * Lets a TV user choose which station countries to filter by, either every country or an explicit
 * set of country codes, and hands the result back through a callback. The screen keeps its choice
 * in local remembered state seeded from the incoming preferences. Available countries are named
 * and sorted for the current locale. They are then narrowed by the search query and split into a
 * checked group and an unchecked group, both rebuilt whenever the query or the selection changes.
 * The apply row commits the choice, while back closes the screen without applying anything.
 */
package net.torlazo.radio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.text.Collator
import kotlinx.coroutines.delay
import net.torlazo.radio.R
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.util.TextNormalizer

/**
 * Station-country filter screen for Android TV.
 *
 * - "All countries" sits at the top; selecting a country turns it off.
 * - A search field filters the country list by display name, code and label.
 * - Selected countries are grouped first; the rest follow under their own header.
 * - The final row commits the choice. Committing with no country selected and
 *   "All countries" off shows a warning instead.
 */
@Composable
fun TvStationCountriesScreen(
    preferences: StationCountryPreferences,
    availableCountries: List<CountryOption>,
    onApply: (StationCountryPreferences) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    headerText: String? = null,
) {
    // Back calls onClose only, so any edits made on this screen are dropped without reaching
    // onApply.
    BackHandler(onBack = onClose)
    var allCountries by remember { mutableStateOf(preferences.mode == CountryFilterMode.ALL) }
    // The editable selection starts from the sanitized stored codes, and it is kept even while
    // "All countries" is on.
    var selection by remember { mutableStateOf(StationCountryPreferences.sanitizeCodes(preferences.selectedCountries)) }
    var query by remember { mutableStateOf("") }
    var warn by remember { mutableStateOf(false) }

    // Keyed on warn, this clears the warning 2400 ms after it is raised. Pressing apply again
    // while it shows sets warn to true a second time, which is not a state change, so the timer is
    // not restarted.
    LaunchedEffect(warn) { if (warn) { delay(2400); warn = false } }

    val firstFocus = remember { FocusRequester() }
    // Runs once on first composition. A focus request that throws, for example because the
    // requester is not yet attached, is swallowed instead of crashing the screen.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    val locale = LocalConfiguration.current.locales[0]
    // Remembered per locale so that comparisons follow that locale's ordering. The rows sort below
    // uses this collator and shares the same key.
    val collator = remember(locale) { Collator.getInstance(locale) }
    // Resolve each display name and sort by it once per available set and locale.
    val rows = remember(availableCountries, locale) {
        availableCountries
            .map { it to CountryDisplayNames.displayName(it.code, locale) }
            .sortedWith { a, b -> collator.compare(a.second, b.second) }
    }
    val filtered = remember(rows, query) {
        // A query that is empty or only whitespace shows every row. Otherwise a row matches on its
        // localized name, its code or its option label, and any one hit is enough.
        if (query.isBlank()) rows
        else rows.filter { (c, label) ->
            TextNormalizer.containsFolded(label, query) ||
                TextNormalizer.containsFolded(c.code, query) ||
                TextNormalizer.containsFolded(c.label, query)
        }
    }
    // Both groups are cut from the filtered rows, so a selected country hidden by the search
    // appears in neither group. It still stays in selection and is still committed.
    val selectedRows = remember(filtered, selection) { filtered.filter { it.first.code in selection } }
    val otherRows = remember(filtered, selection) { filtered.filter { it.first.code !in selection } }
    // Recomputed on every recomposition. It is false only when "All countries" is off and no code
    // is selected.
    val committable = allCountries || selection.isNotEmpty()
    // Adds the code if it is absent and removes it if present. A non-empty result turns "All
    // countries" off, but emptying the set does not turn it back on. For example, selection {DE}
    // toggled on DE becomes empty with allCountries false, which makes the screen uncommittable.
    fun toggle(code: String) {
        selection = if (code in selection) selection - code else selection + code
        if (selection.isNotEmpty()) allCountries = false
    }
    // Instead of applying an uncommittable state, this raises the warning. Otherwise the mode
    // follows the "All countries" flag, and the current selection is passed either way.
    fun commit() {
        if (!committable) warn = true
        else onApply(
            StationCountryPreferences.of(
                if (allCountries) CountryFilterMode.ALL else CountryFilterMode.SELECTED,
                selection,
            ),
        )
    }
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics block of the apply row.
    val applyLabel = stringResource(R.string.filters_apply)

    // focusGroup makes D-pad focus treat the header, warning and list as one traversal group.
    Column(
        modifier.fillMaxSize().focusGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TvSectionHeader(stringResource(R.string.station_countries_title), MaterialTheme.colorScheme.primary)

        headerText?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Shown above the list, between the header and the rows, until the delayed effect clears
        // it.
        if (warn) {
            Text(
                text = stringResource(R.string.station_countries_min_one),
                modifier = Modifier.padding(horizontal = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge,
            )
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Flipping this on does not clear selection. Previously chosen countries stay checked
            // and are still handed to onApply under the ALL mode.
            item {
                // First focusable so initial focus lands on "All countries".
                ToggleRow(
                    label = stringResource(R.string.filters_all_countries),
                    checked = allCountries,
                    onSelect = { allCountries = !allCountries },
                    modifier = Modifier.focusRequester(firstFocus),
                )
            }
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    placeholder = { Text(stringResource(R.string.search_countries_placeholder)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                )
            }
            // The selected-group header appears only when at least one selected country survives
            // the current filter.
            if (selectedRows.isNotEmpty()) {
                item { GroupHeader(stringResource(R.string.station_countries_selected_header)) }
                // The "sel_" and "oth_" prefixes give a country a different key in each group, so
                // moving it between groups creates a new item. Keys also require each code to
                // appear only once in availableCountries.
                itemsIndexed(selectedRows, key = { _, r -> "sel_${r.first.code}" }) { _, (c, label) ->
                    ToggleRow(
                        label = label,
                        checked = c.code in selection,
                        onSelect = { toggle(c.code) },
                    )
                }
            }
            if (otherRows.isNotEmpty()) {
                item { GroupHeader(stringResource(R.string.station_countries_other_header)) }
                // Rows here are never in selection, so checked is fixed to false.
                itemsIndexed(otherRows, key = { _, r -> "oth_${r.first.code}" }) { _, (c, label) ->
                    ToggleRow(
                        label = label,
                        checked = false,
                        onSelect = { toggle(c.code) },
                    )
                }
            }
            // Shown when the search matches nothing, and also when availableCountries is empty.
            if (filtered.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.country_search_no_matches),
                        modifier = Modifier.padding(8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The apply row stays selectable even when the state is uncommittable, so a press
            // there shows the warning instead of doing nothing.
            item {
                val colors = MaterialTheme.colorScheme
                val apply = Modifier.fillMaxWidth()
                    .tvSelectable(colors.primary, shape = TvShapes.card) { commit() }
                    .tvPanel(TvShapes.card)
                    .padding(horizontal = 22.dp, vertical = 16.dp)
                Row(
                    modifier = apply.semantics { contentDescription = applyLabel },
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Dimmed while nothing is committable.
                    Text(
                        text = stringResource(R.string.filters_apply),
                        color = if (committable) colors.onSurface else colors.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * A plain label that introduces each country group. Its top padding adds extra space above the
 * group.
 */
@Composable
private fun GroupHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 8.dp, top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * One full-width, selectable country or "All countries" row. It pairs the label with a checkbox
 * icon, and onSelect runs when the row is activated.
 */
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val row = modifier.fillMaxWidth()
        .tvSelectable(colors.primary, shape = TvShapes.card) { onSelect() }
        .tvPanel(TvShapes.card)
        .padding(horizontal = 22.dp, vertical = 16.dp)
    Row(
        modifier = row.semantics {
            contentDescription = label
            toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
        },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colors.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The icon has no description of its own, because the row's semantics already carry the
        // label and the on or off state.
        Icon(
            imageVector = if (checked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (checked) colors.primary else colors.onSurfaceVariant,
        )
    }
}
