/*
 * Lays out one station as a full-width row: a weighted text column, an equalizer icon shown only
 * while playing, and two fixed-size icon buttons. The row keeps no state; isFavorite, isPlaying
 * and isSelected come from the caller, and each tap only calls one of the three callbacks.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.theme.RadioDimens
import net.torlazo.radio.ui.theme.RadioAccentCyan
import net.torlazo.radio.ui.theme.RadioGlass
import net.torlazo.radio.ui.theme.RadioTextMuted

/**
 * One station in a list: its name and a country · language line. Tapping the row plays the
 * station; the heart toggles the favourite and the info button opens the station details. The
 * current station shows an equalizer mark; a selected one gets a tinted background.
 */
@Composable
fun StationRow(
    station: RadioStation,
    isFavorite: Boolean,
    isPlaying: Boolean,
    onNavigate: () -> Unit,
    onToggleFavorite: () -> Unit,
    onShowDetails: () -> Unit,
    modifier: Modifier = Modifier,
    isSelected: Boolean = false,
) {
    // The country name falls back to countryCode when it is null or blank, and listOfNotNull drops
    // whatever is still null. For example, country "" with countryCode "FR" and language "French"
    // gives "FR · French"; if all three are null the subtitle is empty.
    val subtitle = listOfNotNull(
        station.country?.takeIf { it.isNotBlank() } ?: station.countryCode,
        station.language?.takeIf { it.isNotBlank() },
    ).joinToString(" · ")
    // The tint shows when the station is either selected or playing. Clickable comes before
    // padding, so the padded area also triggers onNavigate.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(RadioDimens.radiusSm))
            .background(if (isSelected || isPlaying) RadioGlass else Color.Transparent)
            .clickable(onClick = onNavigate)
            .padding(horizontal = RadioDimens.spaceSm, vertical = RadioDimens.spaceXs)
            .semantics { testTag = "station_row_${station.id}" },
        horizontalArrangement = Arrangement.spacedBy(RadioDimens.spaceMd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text whatever width the icons leave, so a long name is cut off with
        // an ellipsis instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = station.name,
                style = MaterialTheme.typography.titleMedium,
                color = if (isPlaying) RadioAccentCyan else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With an empty subtitle the second line is left out, so the name alone fills the
            // column.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = RadioTextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (isPlaying) {
            Icon(
                imageVector = Icons.Filled.GraphicEq,
                contentDescription = stringResource(R.string.cd_selected_station),
                tint = RadioAccentCyan,
                modifier = Modifier.size(20.dp),
            )
        }
        // The IconButton handles its own click, so a tap on the heart calls only onToggleFavorite
        // and never onNavigate; touchTarget sets both buttons to the same size.
        IconButton(onClick = onToggleFavorite, modifier = Modifier.size(RadioDimens.touchTarget)) {
            Icon(
                imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = stringResource(
                    if (isFavorite) R.string.cd_unfavorite else R.string.cd_favorite,
                    station.name,
                ),
                tint = if (isFavorite) MaterialTheme.colorScheme.tertiary else RadioTextMuted,
            )
        }
        // Like the heart, the info button takes its own tap and calls only onShowDetails.
        IconButton(onClick = onShowDetails, modifier = Modifier.size(RadioDimens.touchTarget)) {
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = stringResource(R.string.station_details),
                tint = RadioTextMuted,
            )
        }
    }
}
