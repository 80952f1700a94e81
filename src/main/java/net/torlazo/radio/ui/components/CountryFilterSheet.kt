/*
 * Shows countries in a searchable list of checkboxes inside a modal sheet and reports the chosen
 * codes only when Apply is pressed. Ticks, unticks and Clear change only a local draft set, so
 * dismissing without Apply discards them. Each country is paired once with its display label, and
 * on every recomposition that paired list is filtered by the current query to give the rows shown.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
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
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.util.TextNormalizer

/**
 * Multi-select country filter for browsing. The ticks are a draft, seeded from [selectedCodes];
 * Apply passes the draft (an empty set clears the filter), Clear empties it. The search narrows
 * the list by the localised name, ignoring case and accents.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryFilterSheet(
    countries: List<CountryOption>,
    selectedCodes: Set<String>,
    stationTheme: StationTheme,
    onApply: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on selectedCodes, so if the caller passes a different set the draft resets to it and
    // unapplied ticks are lost; a recomposition with an equal set keeps the draft.
    var draft by remember(selectedCodes) { mutableStateOf(selectedCodes) }
    var query by remember { mutableStateOf("") }
    // Only the first configured locale names the countries; it is a key of the remember below, so
    // labels are rebuilt when it changes.
    val locale = LocalConfiguration.current.locales[0]
    val otherLabel = stringResource(R.string.country_other)
    val labelled = remember(countries, locale, otherLabel) {
        // The code "ZZ" is labelled with the localised "other" string, and every other code is
        // looked up through CountryDisplayNames in the current locale.
        countries.map { it to if (it.code == "ZZ") otherLabel else CountryDisplayNames.displayName(it.code, locale) }
    }
    // A blank query, even one made only of spaces, shows every country. Countries hidden by the
    // search keep their ticks in the draft, and Apply still passes them.
    val shown = labelled.filter { (_, label) -> query.isBlank() || TextNormalizer.containsFolded(label, query) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.semantics { testTag = "country_filter_sheet" },
    ) {
        Column(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears for any non-empty query, including one of
                        // spaces that filters nothing.
                        IconButton(onClick = { query = "" }) {
                            Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.cd_clear_country_search))
                        }
                    }
                },
                placeholder = { Text(stringResource(R.string.search_countries_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
            )
            // The list is capped at 420 dp so the search field and the buttons stay on screen
            // however many countries there are.
            LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                // Country codes serve as item keys, so codes must be unique within countries.
                items(shown, key = { it.first.code }) { (option, label) ->
                    val checked = option.code in draft
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .toggleable(value = checked, role = Role.Checkbox) {
                                // The whole row is the toggle, acting on the state it was composed
                                // with: with draft {DE}, tapping the unticked FR row gives {DE,
                                // FR}, and tapping it again gives {DE}.
                                draft = if (checked) draft - option.code else draft + option.code
                            }
                            .semantics { testTag = "country_option_${option.code}" },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onCheckedChange makes the checkbox display only, leaving the
                        // row's toggleable as the single tap target and accessibility node.
                        Checkbox(checked = checked, onCheckedChange = null)
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f).padding(start = 8.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = option.stationCount.toString(),
                            color = stationTheme.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Clear only empties the draft; the caller learns of it when Apply then passes the
                // empty set.
                TextButton(onClick = { draft = emptySet() }) { Text(stringResource(R.string.clear_filter)) }
                TextButton(
                    onClick = { onApply(draft) },
                    modifier = Modifier.semantics { testTag = "country_filter_apply" },
                ) { Text(stringResource(R.string.filters_apply)) }
            }
        }
    }
}
