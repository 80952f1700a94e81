/*
 * Draws the station catalog screen from a single RadioPlayerUiState and reports every user action
 * through callbacks. The composable keeps only UI-local objects: the shared list scroll state, the
 * search field's interaction source and a remembered id-to-station map. The fixed header comes
 * first: top bar, progress bar, warning, search field, section chips, country chip, the optional
 * home strip and the active-filter chips. After that, a chain of early returns picks exactly one
 * body, in priority order: loading spinner, error, country picker, empty-country-filter message,
 * empty-search message, then the station list. CountryFilterChip turns the selected country codes
 * into one summary label, using countryDisplayNameFor to name each code.
 */
package net.torlazo.radio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.ui.CatalogSection
import net.torlazo.radio.ui.RadioPlayerUiState
import net.torlazo.radio.ui.components.BrowseFilterSheet
import net.torlazo.radio.ui.components.CountryFilterSheet
import net.torlazo.radio.ui.components.SmartHomeStrip
import net.torlazo.radio.ui.theme.RadioDimens
import java.util.Locale

/**
 * Nothing here changes state directly. Every widget shows values from state, and each tap or
 * keystroke goes only to a callback. For example, the search field shows new text only after the
 * caller feeds an updated searchInput back in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogBrowserContent(
    state: RadioPlayerUiState,
    onSectionSelected: (CatalogSection) -> Unit,
    onSearchInputChange: (String) -> Unit,
    onCountrySelected: (String) -> Unit,
    onClearCountryFilter: () -> Unit,
    onCategorySelected: (String) -> Unit,
    onLanguageSelected: (String) -> Unit,
    onToggleCodecFilter: (String) -> Unit,
    onToggleBitrateFilter: (String) -> Unit,
    onSortModeSelected: (StationSortMode) -> Unit,
    onOpenFilterSheet: () -> Unit,
    onDismissFilterSheet: () -> Unit,
    onOpenCountryFilterSheet: () -> Unit,
    onDismissCountryFilterSheet: () -> Unit,
    onApplyCountryFilter: (Set<String>) -> Unit,
    onResetBrowseFilters: () -> Unit,
    onToggleFavorite: (String) -> Unit,
    onStationClick: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpenStationDetail: (String) -> Unit,
    homeSections: List<HomeSection> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // The country picker and the station list both use this one state object. Only one of them is
    // composed at a time, so the scroll offset reached in one is kept when the other takes its
    // place.
    val listState = rememberLazyListState()

    // The sheets are composed outside the Column as overlays. Their visibility is owned by state
    // flags, so a dismiss shows up only after onDismissFilterSheet leads the caller to clear
    // showFilterSheet.
    if (state.showFilterSheet) {
        BrowseFilterSheet(
            facets = state.facets,
            sort = state.sortMode,
            onCategorySelected = { onCategorySelected(it) },
            onLanguageSelected = { onLanguageSelected(it) },
            onToggleCodec = onToggleCodecFilter,
            onToggleBitrate = onToggleBitrateFilter,
            onSortSelected = onSortModeSelected,
            onReset = onResetBrowseFilters,
            onDismiss = onDismissFilterSheet,
        )
    }

    // The sheet gets the current selection and hands back a whole set of codes through
    // onApplyCountryFilter, not single toggles.
    if (state.showCountryFilterSheet) {
        CountryFilterSheet(
            countries = state.countries,
            selectedCodes = state.selectedCountryCodes,
            stationTheme = state.stationTheme,
            onApply = onApplyCountryFilter,
            onDismiss = onDismissCountryFilterSheet,
        )
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .semantics {
                testTag = "stations_screen"
            },
    ) {
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.drawable.radioplayer_logo_192),
                        contentDescription = stringResource(id = R.string.app_name),
                        modifier = Modifier.size(36.dp),
                    )
                    Column(modifier = Modifier.padding(start = 10.dp)) {
                        Text(text = stringResource(id = R.string.tab_stations))
                        // The subtitle formats state.totalStationCount into the
                        // catalog_count_format string.
                        Text(
                            text = stringResource(
                                id = R.string.catalog_count_format,
                                state.totalStationCount,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
            actions = {
                IconButton(
                    modifier = Modifier
                        .size(48.dp)
                        .semantics {
                            testTag = "open_filters"
                        },
                    onClick = onOpenFilterSheet,
                ) {
                    // The badge dot appears only while hasActiveBrowseFilters is true. The same
                    // flag shows the removable chip row further down and hides the home strip.
                    BadgedBox(
                        badge = {
                            if (state.hasActiveBrowseFilters) {
                                Badge()
                            }
                        },
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.FilterList,
                            contentDescription = stringResource(id = R.string.cd_open_filters),
                        )
                    }
                }
                IconButton(
                    onClick = onRefresh,
                    enabled = state.status != CatalogStatus.Loading && state.status != CatalogStatus.Refreshing,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = stringResource(id = R.string.cd_refresh_catalog),
                    )
                }
            },
        )

        // The linear bar uses the same two statuses that disable the refresh button above. A
        // refresh can't be started from that button while one of these states is showing progress.
        if (state.status == CatalogStatus.Refreshing || state.status == CatalogStatus.Loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // A warning is shown above the content, not in place of it, so the body below is still
        // drawn.
        state.warningMessage?.let { warning ->
            Text(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                text = warning,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }

        // The text field, its decoration and its container share one interaction source. Focus and
        // press state from typing then drive the outline's focused look; separate sources would
        // leave the border unaware of focus.
        val searchInteractionSource = remember { MutableInteractionSource() }
        // Colors are read once and passed to both the decoration and the container, so the text,
        // the icons and the border use the same color set.
        val searchFieldColors = OutlinedTextFieldDefaults.colors()
        // Building the field from BasicTextField plus the outlined DecorationBox allows the custom
        // content padding of 12/8/8/8 dp set below.
        BasicTextField(
            value = state.searchInput,
            onValueChange = onSearchInputChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .semantics {
                    testTag = "search"
                },
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
            singleLine = true,
            interactionSource = searchInteractionSource,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                OutlinedTextFieldDefaults.DecorationBox(
                    value = state.searchInput,
                    innerTextField = innerTextField,
                    enabled = true,
                    singleLine = true,
                    visualTransformation = VisualTransformation.None,
                    interactionSource = searchInteractionSource,
                    placeholder = { Text(text = stringResource(id = R.string.search_placeholder)) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.Search,
                            contentDescription = stringResource(id = R.string.cd_search),
                        )
                    },
                    trailingIcon = {
                        if (state.searchInput.isNotEmpty()) {
                            // The clear button appears only while there is text. Clearing sends an
                            // empty string down the same onSearchInputChange path as typing.
                            IconButton(
                                onClick = { onSearchInputChange("") },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.Close,
                                    contentDescription = stringResource(id = R.string.cd_clear_search),
                                )
                            }
                        }
                    },
                    colors = searchFieldColors,
                    contentPadding = OutlinedTextFieldDefaults.contentPadding(
                        start = 12.dp,
                        top = 8.dp,
                        end = 8.dp,
                        bottom = 8.dp,
                    ),
                    container = {
                        OutlinedTextFieldDefaults.Container(
                            enabled = true,
                            isError = false,
                            interactionSource = searchInteractionSource,
                            colors = searchFieldColors,
                            shape = OutlinedTextFieldDefaults.shape,
                        )
                    },
                )
            },
        )

        // At most one of these chips is selected: the one equal to state.section. A click only
        // reports the section, and the highlight moves once state changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = state.section == CatalogSection.All,
                onClick = { onSectionSelected(CatalogSection.All) },
                label = { Text(text = stringResource(R.string.tab_stations)) },
            )
            FilterChip(
                selected = state.section == CatalogSection.Recent,
                onClick = { onSectionSelected(CatalogSection.Recent) },
                label = { Text(text = stringResource(R.string.section_recent)) },
            )
            FilterChip(
                selected = state.section == CatalogSection.Countries,
                onClick = { onSectionSelected(CatalogSection.Countries) },
                label = { Text(text = stringResource(R.string.section_countries)) },
            )
        }
        // The country chip is shown in every section. Its label is the summary built in
        // CountryFilterChip.
        CountryFilterChip(
            selectedCodes = state.selectedCountryCodes,
            countries = state.countries,
            onClick = onOpenCountryFilterSheet,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // Smart Home recommendation strip
        if (state.section == CatalogSection.All &&
            state.debouncedQuery.isBlank() &&
            !state.hasActiveBrowseFilters &&
            homeSections.isNotEmpty()
        ) {
            // The strip needs four things: the All section, a blank debouncedQuery (not the raw
            // searchInput), no browse filters and at least one home section. The map is rebuilt
            // only when the allStations reference changes. If ids repeat, associateBy keeps the
            // last station, and resolve returns null for ids not in the catalog.
            val stationById = remember(state.allStations) {
                state.allStations.associateBy { it.id }
            }
            // The highlighted station is the playback station if there is one, otherwise the
            // selected station.
            SmartHomeStrip(
                sections = homeSections,
                resolve = { id -> stationById[id] },
                currentStationId = state.playback.stationId ?: state.selectedStationId,
                theme = state.stationTheme,
                onStationClick = onStationClick,
            )
        }

        if (state.hasActiveBrowseFilters) {
            // The chips are collected in a fixed order: categories, languages, codecs, bitrates,
            // taking only selected items. Each pair holds a label and a removal action that sends
            // the item's key back to the same callback that handles selecting it.
            val activeChips = buildList {
                state.facets.categories.filter { it.selected }.forEach { item -> add(item.label to { onCategorySelected(item.key) }) }
                state.facets.languages.filter { it.selected }.forEach { item -> add(item.label to { onLanguageSelected(item.key) }) }
                state.facets.codecs.filter { it.selected }.forEach { item -> add(item.label to { onToggleCodecFilter(item.key) }) }
                state.facets.bitrates.filter { it.selected }.forEach { item -> add(item.label to { onToggleBitrateFilter(item.key) }) }
            }
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every chip is drawn as selected, with a cross after its label, and tapping it
                // runs its removal action. The row scrolls sideways instead of wrapping when there
                // are many filters.
                activeChips.forEach { (label, onRemove) ->
                    FilterChip(
                        selected = true,
                        onClick = onRemove,
                        label = { Text(text = "$label ✕") },
                    )
                }
                // Reset calls the same onResetBrowseFilters that is passed to the filter sheet.
                TextButton(onClick = onResetBrowseFilters) {
                    Text(text = stringResource(id = R.string.filters_reset))
                }
            }
        }

        // From here on, the first matching case draws the body, and return@Column ends the Column
        // content so no later case is drawn. The spinner takes over only on a first load with zero
        // stations. If stations exist while loading, the code falls through to the list under the
        // linear bar.
        if (state.status == CatalogStatus.Loading && state.totalStationCount == 0) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Column
        }

        // A fetch failed with nothing to show. The state's errorMessage is used when present,
        // otherwise the generic string, and Retry reuses onRefresh.
        if (state.status == CatalogStatus.ErrorWithoutData) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(text = state.errorMessage ?: stringResource(id = R.string.error_catalog_unavailable))
                    TextButton(onClick = onRefresh) {
                        Text(text = stringResource(id = R.string.action_retry))
                    }
                }
            }
            return@Column
        }

        // ── Countries section: show country picker list ──────────────────────
        if (state.section == CatalogSection.Countries && state.selectedCountryCodes.isEmpty()) {
            // Country names are built for the first locale in the device configuration.
            val configuration = LocalConfiguration.current
            val locale = configuration.locales[0]
            val otherLabel = stringResource(R.string.country_other)
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    top = 16.dp,
                    bottom = 16.dp + RadioDimens.scrollBottomInset
                ),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by country code, and LazyColumn rejects duplicate keys, so codes
                // in state.countries must be unique. The picker is shown only while no code is
                // selected. Once one is chosen, the Countries section falls through to the station
                // list.
                items(state.countries, key = { it.code }) { country ->
                    CountryRow(
                        country = country,
                        otherLabel = otherLabel,
                        locale = locale,
                        onClick = CountrySelectAction(onCountrySelected, country),
                    )
                }
            }
            return@Column
        }

        // ── Empty search state ────────────────────────────────────────────────
        if (state.isEmptySearch && state.selectedCountryCodes.isNotEmpty()) {
            // This check comes before the generic empty message, so an empty result under a
            // country filter offers onClearCountryFilter instead of only saying that nothing
            // matched.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.country_filter_empty_message),
                        textAlign = TextAlign.Center,
                    )
                    TextButton(
                        onClick = onClearCountryFilter,
                        modifier = Modifier.semantics {
                            testTag = "show_all_countries"
                        },
                    ) {
                        Text(text = stringResource(R.string.show_all_countries_action))
                    }
                }
            }
            return@Column
        }

        // An empty result with no country filter is reached only after the country-specific case
        // above has been ruled out.
        if (state.isEmptySearch) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = stringResource(id = R.string.empty_search_results))
            }
            return@Column
        }

        // This is the default body, reached only when no earlier case returned. Rows are keyed by
        // station id, and each row gets the whole state along with the three station callbacks.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                start = 12.dp,
                end = 12.dp,
                top = 8.dp,
                bottom = 8.dp + RadioDimens.scrollBottomInset
            ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            items(state.visibleStations, key = { station -> station.id }) { station ->
                StationRow(
                    station = station,
                    state = state,
                    onStationClick = onStationClick,
                    onToggleFavorite = onToggleFavorite,
                    onOpenStationDetail = onOpenStationDetail,
                )
            }
        }
    }
}

/**
 * The chip summarizes the selection by count. No codes gives the all-countries label, and one code
 * gives its name. Two codes are joined with a comma in the set's iteration order, without sorting.
 * Three or more names are sorted, and the format gets the first name plus the number of the rest:
 * names sorting as A, B, C give A and 2.
 */
@Composable
private fun CountryFilterChip(
    selectedCodes: Set<String>,
    countries: List<CountryOption>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    val otherLabel = stringResource(R.string.country_other)
    val allLabel = stringResource(R.string.filters_all_countries)
    val moreFormat = stringResource(R.string.country_filter_more_format)
    // The summary is recomputed only when selectedCodes, countries or locale change. The string
    // resources read above feed it but are not keys.
    val summary = remember(selectedCodes, countries, locale) {
        when {
            selectedCodes.isEmpty() ->
                allLabel
            selectedCodes.size == 1 ->
                countryDisplayNameFor(otherLabel, locale, selectedCodes.first())
            selectedCodes.size == 2 ->
                selectedCodes.joinToString(", ") { code ->
                    countryDisplayNameFor(otherLabel, locale, code)
                }
            else -> {
                val names = selectedCodes
                    .map { code -> countryDisplayNameFor(otherLabel, locale, code) }
                    .sorted()
                // Formatting with the configuration locale makes the count follow that locale's
                // digit style.
                String.format(locale, moreFormat, names.first(), names.size - 1)
            }
        }
    }
    val chipDescription = stringResource(R.string.cd_open_country_filter)
    // The chip shows as selected whenever any country is chosen. The minimum height of 48 dp sets
    // the touch size. The description is put on the chip's semantics, and the icon's description
    // is null.
    FilterChip(
        selected = selectedCodes.isNotEmpty(),
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .semantics {
                contentDescription = chipDescription
                testTag = "country_filter_chip"
            },
        leadingIcon = {
            Icon(
                imageVector = Icons.Outlined.Public,
                contentDescription = null,
            )
        },
        label = {
            Text(
                text = summary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
    )
}

/**
 * The code "ZZ" gets the localized "other" label. Every other code is named by CountryDisplayNames
 * for the given locale.
 */
private fun countryDisplayNameFor(
    otherLabel: String,
    locale: Locale,
    code: String,
): String = if (code == "ZZ") {
    otherLabel
} else {
    CountryDisplayNames.displayName(code, locale)
}
