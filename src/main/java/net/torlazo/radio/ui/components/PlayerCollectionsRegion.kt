/*
 * Lays out the player's fixed-height collections slot, which shows the recent and favourite
 * station carousels in one of three layouts picked by slots.collectionsPresentation. A default
 * collection kind comes from PlayerCollectionsLogic.defaultSelectorKind using only the two list
 * sizes. In selector mode that default seeds a remembered user choice toggled by two filter chips,
 * while single-row mode follows the default directly. Every layout ends in PlayerStationCarousel,
 * either directly or through SingleCollectionCarousel, which derives list, title, empty message,
 * badge and test tag from one recents flag.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.PlayerCollectionsLogic
import net.torlazo.radio.ui.PlayerCollectionsPresentation
import net.torlazo.radio.ui.PlayerFixedSlots
import net.torlazo.radio.ui.theme.StationTheme

/**
 * Player collections area with a fixed height of [PlayerFixedSlots.collectionsSlotHeightDp].
 *
 * Renders nothing when [PlayerFixedSlots.showCollectionsSlot] is false.
 */
@Composable
internal fun PlayerCollectionsRegion(
    slots: PlayerFixedSlots,
    recentStations: List<RadioStation>,
    favoriteStations: List<RadioStation>,
    currentStationId: String?,
    favoriteIds: Set<String>,
    theme: StationTheme,
    onStationClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before any remember call means nothing is emitted, not even the sized Box, so the
    // caller's modifier takes no space. The remembered selection also leaves composition, so a
    // chosen chip is not kept once the slot is hidden and shown again.
    if (!slots.showCollectionsSlot) return
    // Keyed on the counts rather than the lists, so the default is only recomputed when a size
    // changes; replacing stations while keeping both counts reuses the cached kind.
    val defaultKind = remember(recentStations.size, favoriteStations.size) {
        PlayerCollectionsLogic.defaultSelectorKind(recentStations.size, favoriteStations.size)
    }
    // Keyed on defaultKind, so a chip choice survives size changes that leave the default alone,
    // but is reset to the new default as soon as the computed kind changes.
    var selectedKind by remember(defaultKind) { mutableStateOf(defaultKind) }
    // The height is applied for every presentation, so the slot reserves collectionsSlotHeightDp
    // even when its content is empty.
    val slotModifier = Modifier
        .fillMaxWidth()
        .height(slots.collectionsSlotHeightDp.dp)
        .semantics { testTag = "player_collections_slot" }

    // The caller's modifier comes first and slotModifier is chained after it with then.
    Box(modifier = modifier.then(slotModifier), contentAlignment = Alignment.TopStart) {
        when (slots.collectionsPresentation) {
            // Both carousels are stacked with a 10dp gap and each gets collectionRowHeightDp;
            // there is no selection state in this mode.
            PlayerCollectionsPresentation.BothRows -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Only the recents carousel shows the favourite badge; the favorites one passes
                    // false.
                    PlayerStationCarousel(
                        title = androidx.compose.ui.res.stringResource(R.string.player_recents_title),
                        stations = recentStations,
                        emptyMessage = androidx.compose.ui.res.stringResource(R.string.player_recents_empty),
                        currentStationId = currentStationId,
                        favoriteIds = favoriteIds,
                        showFavoriteBadge = true,
                        theme = theme,
                        onStationClick = onStationClick,
                        rowHeightDp = slots.collectionRowHeightDp,
                        carouselTestTag = "player_recents_carousel",
                        artworkToLabelGapDp = slots.collectionArtworkToLabelGapDp,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shares tags, row height and label gap with the recents carousel, so only the
                    // title, list, empty message and badge differ.
                    PlayerStationCarousel(
                        title = androidx.compose.ui.res.stringResource(R.string.player_favorites_title),
                        stations = favoriteStations,
                        emptyMessage = androidx.compose.ui.res.stringResource(R.string.player_favorites_empty),
                        currentStationId = currentStationId,
                        favoriteIds = favoriteIds,
                        showFavoriteBadge = false,
                        theme = theme,
                        onStationClick = onStationClick,
                        rowHeightDp = slots.collectionRowHeightDp,
                        carouselTestTag = "player_favorites_carousel",
                        artworkToLabelGapDp = slots.collectionArtworkToLabelGapDp,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            // A chip row, a configurable gap and one carousel, where selectedKind decides which
            // list is shown.
            PlayerCollectionsPresentation.SingleWithSelector -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The selector row has a fixed 36dp height, which is taken out of the slot
                    // height before the gap and carousel.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(36.dp)
                            .semantics { testTag = "player_collections_selector" },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Unselected chips sit on the panel colour at 50% alpha with muted text;
                        // the selected chip uses the accent at 22% alpha behind accent-coloured
                        // text.
                        val chipColors = FilterChipDefaults.filterChipColors(
                            containerColor = theme.panel.copy(alpha = 0.50f),
                            labelColor = theme.textMuted,
                            selectedContainerColor = theme.accent.copy(alpha = 0.22f),
                            selectedLabelColor = theme.accent
                        )
                        // Each chip has weight 1, so the two split the width left after the 8dp
                        // gap evenly. Clicking the already selected chip sets the same value
                        // again, so one of the two kinds is always selected.
                        FilterChip(
                            selected = selectedKind == PlayerCollectionsLogic.CollectionKind.Recents,
                            onClick = { selectedKind = PlayerCollectionsLogic.CollectionKind.Recents },
                            label = { Text(stringResource(R.string.player_recents_title)) },
                            modifier = Modifier
                                .weight(1f)
                                .semantics { testTag = "collections_tab_recents" },
                            colors = chipColors
                        )
                        FilterChip(
                            selected = selectedKind == PlayerCollectionsLogic.CollectionKind.Favorites,
                            onClick = { selectedKind = PlayerCollectionsLogic.CollectionKind.Favorites },
                            label = { Text(stringResource(R.string.player_favorites_title)) },
                            modifier = Modifier
                                .weight(1f)
                                .semantics { testTag = "collections_tab_favorites" },
                            colors = chipColors
                        )
                    }
                    // Adds collectionSelectorToCardsGapDp between the chips and the cards.
                    Spacer(Modifier.height(slots.collectionSelectorToCardsGapDp.dp))
                    // The section title is turned off because the chips already name the
                    // collection.
                    SingleCollectionCarousel(
                        showRecents = selectedKind == PlayerCollectionsLogic.CollectionKind.Recents,
                        recentStations = recentStations,
                        favoriteStations = favoriteStations,
                        currentStationId = currentStationId,
                        favoriteIds = favoriteIds,
                        theme = theme,
                        onStationClick = onStationClick,
                        rowHeightDp = slots.collectionRowHeightDp,
                        artworkToLabelGapDp = slots.collectionArtworkToLabelGapDp,
                        showSectionTitle = false
                    )
                }
            }
            // No chips here, so the shown list follows defaultKind and ignores selectedKind; the
            // title is shown instead to label it.
            PlayerCollectionsPresentation.SingleRow -> {
                SingleCollectionCarousel(
                    showRecents = defaultKind == PlayerCollectionsLogic.CollectionKind.Recents,
                    recentStations = recentStations,
                    favoriteStations = favoriteStations,
                    currentStationId = currentStationId,
                    favoriteIds = favoriteIds,
                    theme = theme,
                    onStationClick = onStationClick,
                    rowHeightDp = slots.collectionRowHeightDp,
                    artworkToLabelGapDp = slots.collectionArtworkToLabelGapDp,
                    showSectionTitle = true
                )
            }
            // The Box is still emitted at full slot height, leaving blank space when the slot is
            // shown but this presentation is chosen.
            PlayerCollectionsPresentation.Hidden -> Unit
        }
    }
}

/** Shows either the recents or the favorites carousel; the title is empty unless [showSectionTitle]. */
@Composable
private fun SingleCollectionCarousel(
    showRecents: Boolean,
    recentStations: List<RadioStation>,
    favoriteStations: List<RadioStation>,
    currentStationId: String?,
    favoriteIds: Set<String>,
    theme: StationTheme,
    onStationClick: (String) -> Unit,
    rowHeightDp: Int,
    artworkToLabelGapDp: Int,
    showSectionTitle: Boolean
) {
    // The empty string is passed when the caller hides the title; otherwise the title matches
    // whichever list is shown.
    val title = when {
        !showSectionTitle -> ""
        showRecents -> androidx.compose.ui.res.stringResource(R.string.player_recents_title)
        else -> androidx.compose.ui.res.stringResource(R.string.player_favorites_title)
    }
    // The badge is on only for recents, and the test tags match those in the two-row layout, so
    // the same tag finds a carousel whichever layout produced it.
    PlayerStationCarousel(
        title = title,
        stations = if (showRecents) recentStations else favoriteStations,
        emptyMessage = androidx.compose.ui.res.stringResource(
            if (showRecents) R.string.player_recents_empty else R.string.player_favorites_empty
        ),
        currentStationId = currentStationId,
        favoriteIds = favoriteIds,
        showFavoriteBadge = showRecents,
        theme = theme,
        onStationClick = onStationClick,
        rowHeightDp = rowHeightDp,
        carouselTestTag = if (showRecents) "player_recents_carousel" else "player_favorites_carousel",
        artworkToLabelGapDp = artworkToLabelGapDp,
        modifier = Modifier.fillMaxWidth()
    )
}
