/*
 * Shows a TV search page where typed text filters the given stations through TvCatalog.search, and
 * the outcome chooses one of three bodies: a prompt, a no-results message or a grid of matches.
 * The query is the only state the screen owns, and results are derived from it and the station
 * list. Selection, the current station and the playing flag pass straight through to the grid, so
 * playback stays with the caller.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvCatalog

/** Catalog search: a text field drives a filtered station grid. */
@Composable
fun TvSearchScreen(
    allStations: List<RadioStation>,
    currentStationId: String?,
    isPlaying: Boolean,
    onStationSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the typed text when the screen is recreated, such as after a
    // configuration change, so the results come back without retyping.
    var query by rememberSaveable { mutableStateOf("") }
    val fieldFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Both keys are needed: if allStations changes while the query stays the same, the search runs
    // again instead of showing matches from the old list.
    val results = remember(query, allStations) { TvCatalog.search(allStations, query) }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        TvSectionHeader(stringResource(R.string.tv_nav_search), MaterialTheme.colorScheme.primary)
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            textStyle = MaterialTheme.typography.titleMedium,
            placeholder = { Text(stringResource(R.string.tv_search_hint)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                // Move focus down to the results.
                focusManager.moveFocus(FocusDirection.Down)
            }),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .focusRequester(fieldFocus),
        )
        Spacer(Modifier.height(12.dp))

        // The blank check comes first, so a query of only spaces shows the prompt rather than
        // whatever the search returns for whitespace.
        when {
            query.isBlank() -> TvEmptyState(
                text = stringResource(R.string.tv_search_prompt),
            )
            // The query is passed as a format argument so the message can repeat what the user
            // typed.
            results.isEmpty() -> TvEmptyState(
                text = stringResource(R.string.tv_search_no_results, query),
            )
            else -> TvStationGrid(
                title = stringResource(R.string.tv_search_results, results.size),
                stations = results,
                currentStationId = currentStationId,
                isPlaying = isPlaying,
                onStationSelect = onStationSelect,
            )
        }
    }
}
