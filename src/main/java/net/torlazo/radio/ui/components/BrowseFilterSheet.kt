/*
 * Renders a modal filter sheet whose chips and sort choices come entirely from the passed-in
 * FacetSnapshot and sort mode, so it holds no selection state of its own. Each facet group goes
 * through FacetGroup, which wraps its chips in a ChipFlow and hands the tapped option's key to
 * that group's callback; the sort chips reuse ChipFlow with labels from sortLabel. Because
 * selection is read only from the parameters, a tapped chip looks selected only once the caller
 * recomposes the sheet with updated facets or sort.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.search.FacetOption
import net.torlazo.radio.data.search.FacetSnapshot

/**
 * Browse filters: chips for category, language, codec and bitrate, each with its station count,
 * and the sort order. A chip tap toggles that value at once; the sheet only shows the state the
 * caller passes back. Groups with no options are left out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowseFilterSheet(
    facets: FacetSnapshot,
    sort: StationSortMode,
    onCategorySelected: (String) -> Unit,
    onLanguageSelected: (String) -> Unit,
    onToggleCodec: (String) -> Unit,
    onToggleBitrate: (String) -> Unit,
    onSortSelected: (StationSortMode) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.semantics { testTag = "browse_filter_sheet" },
    ) {
        // The column scrolls because four facet groups plus the sort chips can exceed the sheet's
        // height; padding comes after verticalScroll, so it is part of the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = stringResource(R.string.filters_title), style = MaterialTheme.typography.titleLarge)
            // All four groups pass only the option key to their callback; whether a group behaves
            // as single or multiple choice is decided by the caller, because FacetGroup treats
            // every group the same.
            FacetGroup(stringResource(R.string.filters_category), facets.categories, "filter_category", onCategorySelected)
            FacetGroup(stringResource(R.string.filters_language), facets.languages, "filter_language", onLanguageSelected)
            FacetGroup(stringResource(R.string.filters_codec), facets.codecs, "filter_codec", onToggleCodec)
            FacetGroup(stringResource(R.string.filters_bitrate), facets.bitrates, "filter_bitrate", onToggleBitrate)
            Text(text = stringResource(R.string.filters_sort), style = MaterialTheme.typography.titleSmall)
            ChipFlow {
                // Sort chips follow StationSortMode enum order, and only the one equal to sort is
                // shown selected.
                StationSortMode.entries.forEach { mode ->
                    FilterChip(
                        selected = mode == sort,
                        onClick = { onSortSelected(mode) },
                        label = { Text(sortLabel(mode)) },
                        modifier = Modifier.semantics { testTag = "sort_${mode.name}" },
                    )
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onReset) { Text(stringResource(R.string.filters_reset)) }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
            }
        }
    }
}

@Composable
private fun FacetGroup(title: String, options: List<FacetOption>, tagPrefix: String, onToggle: (String) -> Unit) {
    // An empty list emits nothing, not even the title, so a facet without values leaves no bare
    // heading.
    if (options.isEmpty()) return
    Text(text = title, style = MaterialTheme.typography.titleSmall)
    ChipFlow {
        options.forEach { option ->
            FilterChip(
                selected = option.selected,
                onClick = { onToggle(option.key) },
                label = { Text("${option.label} (${option.count})") },
                modifier = Modifier.semantics { testTag = "${tagPrefix}_${option.key}" },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipFlow(content: @Composable () -> Unit) {
    // FlowRow wraps chips onto a new line when the row is full; the 8 dp spacing applies
    // horizontally only.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

/**
 * The when has no else branch, so any new StationSortMode fails to compile here until it is given
 * a label.
 */
@Composable
private fun sortLabel(mode: StationSortMode): String = stringResource(
    when (mode) {
        StationSortMode.Recommended -> R.string.sort_recommended
        StationSortMode.NameAsc -> R.string.sort_name_asc
        StationSortMode.NameDesc -> R.string.sort_name_desc
        StationSortMode.FavoritesFirst -> R.string.sort_favorites_first
        StationSortMode.RecentlyPlayedFirst -> R.string.sort_recent_first
    },
)
