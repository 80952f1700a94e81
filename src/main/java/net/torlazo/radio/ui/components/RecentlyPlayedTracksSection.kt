/*
 * Renders a recently played tracks history section with Compose. It shows a header with a clear
 * action, then either an empty-state message or a list of track rows, plus a toggle between a
 * short preview and a longer list. The public composable holds two pieces of UI state, expansion
 * and clear confirmation, and hands station lookups, playback and clearing to caller callbacks.
 * Each row is drawn by a private composable that formats the play time, builds the secondary line
 * and a single accessibility description, and is clickable only when its station still exists.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import java.text.DateFormat
import java.util.Date

import net.torlazo.radio.R
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.ui.theme.RadioTextMuted

/**
 * Rows shown while collapsed, and also the count a list must exceed before the see-all toggle
 * appears.
 */
private const val PREVIEW_COUNT = 5

@Composable
fun RecentlyPlayedTracksSection(
    tracks: List<RecentlyPlayedTrack>,
    stationExists: (String) -> Boolean,
    onPlayStation: (String) -> Unit,
    onClearHistory: () -> Unit,
    modifier: Modifier = Modifier,
    cachedArtworkUriFor: (RecentlyPlayedTrack) -> String? = { null },
) {
    // Both flags live in remember, so they survive recomposition but are not saved across
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // Expansion is capped at 50 rows. With 80 tracks, collapsed shows 5 and expanded shows 50.
    // With 3 tracks, both states show all 3, since take returns the whole list when it is shorter.
    val visibleTracks = if (expanded) tracks.take(50) else tracks.take(PREVIEW_COUNT)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.recently_played_tracks_title),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The clear action is hidden when there is no history to clear.
            if (tracks.isNotEmpty()) {
                TextButton(onClick = { confirmClear = true }) {
                    Text(stringResource(R.string.recently_played_tracks_clear))
                }
            }
        }

        if (tracks.isEmpty()) {
            Text(
                text = stringResource(R.string.recently_played_tracks_empty),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = RadioTextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // stationExists is called for every visible row on each recomposition, so a
                // station that disappears makes its rows unclickable on the next pass.
                visibleTracks.forEach { track ->
                    val playable = stationExists(track.stationId)
                    TrackHistoryRow(
                        track = track,
                        playable = playable,
                        artworkUri = cachedArtworkUriFor(track),
                        onPlayStation = remember(onPlayStation, track) {
                            { onPlayStation(track.stationId) }
                        },
                    )
                }
            }

            // The toggle appears only above PREVIEW_COUNT. At exactly 5 tracks there is nothing
            // more to reveal, so no toggle is shown.
            if (tracks.size > PREVIEW_COUNT) {
                TextButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.padding(start = 4.dp),
                ) {
                    Text(
                        text = stringResource(
                            if (expanded) R.string.recently_played_tracks_see_less
                            else R.string.recently_played_tracks_see_all,
                        ),
                    )
                }
            }
        }
    }

    // The dialog is emitted outside the Column. Dismissing, cancelling and confirming all reset
    // confirmClear. Confirm resets the flag before calling onClearHistory, so the dialog closes
    // even if the list does not change.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    onClearHistory()
                }) { Text(stringResource(R.string.recently_played_tracks_clear)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    // Uses the platform's own cancel string, not an app resource.
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.recently_played_tracks_clear_title)) },
            text = { Text(stringResource(R.string.recently_played_tracks_clear_body)) },
        )
    }
}

@Composable
private fun TrackHistoryRow(
    track: RecentlyPlayedTrack,
    playable: Boolean,
    artworkUri: String?,
    onPlayStation: () -> Unit,
) {
    // The time-of-day text is formatted once per playedAtMs in the default locale's short style,
    // without a date, and is reused for both the label and the description.
    val timeLabel = remember(track.playedAtMs) {
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(track.playedAtMs))
    }
    // A blank artist counts as absent. The secondary line then falls back to the station name
    // alone, and the no-artist description is used.
    val artist = track.artist?.takeIf { it.isNotBlank() }
    val secondaryText = if (artist != null) {
        stringResource(R.string.recently_played_tracks_row_secondary, artist, track.stationName)
    } else {
        track.stationName
    }
    val contentDescription = if (artist != null) {
        stringResource(
            R.string.recently_played_tracks_cd,
            track.title,
            artist,
            track.stationName,
            timeLabel,
        )
    } else {
        stringResource(
            R.string.recently_played_tracks_cd_no_artist,
            track.title,
            track.stationName,
            timeLabel,
        )
    }
    // The click modifier is added only when the track is playable. clearAndSetSemantics replaces
    // the children's semantics with one description, so a screen reader announces the row as a
    // single item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (playable) Modifier.clickable(onClick = onPlayStation) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clearAndSetSemantics { this.contentDescription = contentDescription },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the artwork URI is null or blank, both the image and its spacer are skipped, so the
        // text starts at the row's leading edge.
        if (!artworkUri.isNullOrBlank()) {
            AsyncImage(
                model = artworkUri,
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(6.dp))
            )
            Spacer(Modifier.size(10.dp))
        }
        // weight with fill false lets the text column shrink to fit the remaining width without
        // stretching, and widthIn caps it at 300dp, leaving room for the time label.
        Column(modifier = Modifier.widthIn(max = 300.dp).weight(1f, fill = false),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start){
            Text(text = track.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow =  TextOverflow.Ellipsis,)
            Text(
                text = secondaryText,
                color =  RadioTextMuted,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow =  TextOverflow.Ellipsis,
            )
        }


        // SpaceBetween pushes the time label to the trailing edge of the row.
        Text(
            text = timeLabel,
            color = RadioTextMuted,
            style = MaterialTheme.typography.labelSmall)

    }
}
