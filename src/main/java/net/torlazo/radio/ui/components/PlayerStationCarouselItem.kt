/*
 * Draws one tappable carousel card. It decides the highlight by comparing the station's id with
 * currentStationId, and the heart badge by looking the id up in favoriteIds. The caller supplies
 * the card width, padding, artwork size and label gap, so one composable serves carousels of
 * different density.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.theme.StationTheme

/**
 * One card of a player carousel: the station artwork above its name. The current station is
 * framed in the accent colour; with [showFavoriteBadge], a favourite gets a small heart on its
 * artwork. Tapping the card plays the station.
 */
@Composable
fun PlayerStationCarouselItem(
    station: RadioStation,
    currentStationId: String?,
    cardWidth: Dp,
    theme: StationTheme,
    onStationClick: (String) -> Unit,
    cardPad: Dp,
    carouselTestTag: String,
    artworkToLabelGapDp: Int,
    artSize: Dp,
    showFavoriteBadge: Boolean,
    favoriteIds: Set<String>,
) {
    // A null currentStationId never equals a station id, so no card is highlighted when nothing is
    // current.
    val isCurrent = station.id == currentStationId
    // Clip comes before background, so the 18% accent tint follows the 12 dp rounded corners.
    // Clickable comes before padding, so taps on the padding still reach StationClickAction.
    Column(
        modifier = Modifier
            .width(cardWidth)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) theme.accent.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = StationClickAction(onStationClick, station))
            .padding(cardPad)
            .semantics {
                // Exposes the highlight to accessibility services as the selected state. Joining
                // the carousel tag with the id keeps test tags distinct when several carousels
                // share a screen.
                selected = isCurrent
                testTag = "${carouselTestTag}_item_${station.id}"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            StationArtwork(station, null, theme, artSize, station.name)
            // The badge needs both the flag and membership in favoriteIds; it is declared after
            // the artwork in the Box, so it draws on top at the top-end corner.
            if (showFavoriteBadge && station.id in favoriteIds) {
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = null,
                    tint = theme.accent2,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(14.dp),
                )
            }
        }
        // The gap arrives as a plain Int and is turned into dp here.
        Spacer(Modifier.height(artworkToLabelGapDp.dp))
        Text(
            text = station.name,
            style = MaterialTheme.typography.labelSmall,
            color = if (isCurrent) theme.accent else theme.textMain,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
