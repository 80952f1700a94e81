/*
 * Draws a fixed-height strip with an optional accent-coloured title, and below it either a muted
 * message or a horizontally scrolling list of station cards. The outer Column takes the caller's
 * rowHeightDp. The title, when shown, takes a fixed slice of that height, and whichever of the
 * message box or the LazyRow is shown fills the rest through weight(1f). Each station goes to
 * PlayerStationCarouselItem together with the current station id, the favourite ids, the badge
 * flag, the sizes, the test tag and onStationClick.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.theme.StationTheme

@Composable
fun PlayerStationCarousel(
    title: String,
    stations: List<RadioStation>,
    emptyMessage: String,
    currentStationId: String?,
    favoriteIds: Set<String>,
    showFavoriteBadge: Boolean,
    theme: StationTheme,
    onStationClick: (String) -> Unit,
    rowHeightDp: Int,
    carouselTestTag: String,
    artworkToLabelGapDp: Int = 7,
    modifier: Modifier = Modifier
) {
    // These sizes are fixed here and passed to every item, so card size does not change with
    // rowHeightDp.
    val cardPad  = 6.dp
    val cardWidth = 80.dp
    val artSize  = 48.dp

    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(rowHeightDp.dp)
            .semantics { testTag = carouselTestTag },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A title that is empty or only whitespace skips the header, and the content then gets the
        // full row height.
        if (title.isNotBlank()) {
            // The header is always 18dp tall, with its 2dp bottom padding inside that height. With
            // rowHeightDp = 120, the list or message gets 102dp.
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = theme.accent,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(18.dp)
                    .padding(bottom = 2.dp)
            )
        }
        if (stations.isEmpty()) {
            // weight(1f) makes this box fill the height left under the title, so the message is
            // centred vertically in that space and aligned to the start.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = emptyMessage,
                    style = MaterialTheme.typography.bodySmall,
                    color = theme.textMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        } else {
            // The 2dp content padding keeps the first and last cards off the edges, and cards are
            // spaced 10dp apart.
            LazyRow(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Items are keyed by station id, so every id in stations must be unique. LazyRow
                // rejects duplicate keys.
                items(stations, key = { it.id }) { station ->
                    PlayerStationCarouselItem(
                        station = station,
                        currentStationId = currentStationId,
                        cardWidth = cardWidth,
                        theme = theme,
                        onStationClick = onStationClick,
                        cardPad = cardPad,
                        carouselTestTag = carouselTestTag,
                        artworkToLabelGapDp = artworkToLabelGapDp,
                        artSize = artSize,
                        showFavoriteBadge = showFavoriteBadge,
                        favoriteIds = favoriteIds
                    )
                }
            }
        }
    }
}
