/*
 * Shows the detail page for one radio station as a Jetpack Compose screen, built from a
 * StationDetailModel derived from the station, the playback state and its favorite flag. When the
 * model is not available, it draws only a back prompt and stops there. Otherwise a scrolling
 * column shows the artwork, the name and subtitle, the playback status and controls, a retry
 * button, the now-playing card, metadata rows, a website link, similar stations and a report
 * button. The screen holds no state of its own beyond the cached similar-station list, and every
 * user action goes to the caller through the lambda parameters. NowPlayingCard and MetadataRow are
 * private helpers that render parts of the same model.
 */
package net.torlazo.radio.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.ui.components.StationArtwork
import net.torlazo.radio.ui.components.StationRow
import net.torlazo.radio.ui.theme.StationTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationDetailScreen(
    station: RadioStation?,
    playback: PlaybackUiState,
    isFavorite: Boolean,
    theme: StationTheme,
    onBack: () -> Unit,
    onPlayPause: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRetry: () -> Unit,
    onReport: () -> Unit,
    modifier: Modifier = Modifier,
    catalog: List<RadioStation> = emptyList(),
    favoriteIds: Set<String> = emptySet(),
    selectedStationId: String? = null,
    onSimilarStationClick: (String) -> Unit = {},
    onOpenSimilarStationDetail: (String) -> Unit = {},
    onToggleSimilarFavorite: (String) -> Unit = {}
) {
    // The model is rebuilt on every recomposition, so play state, favorite state and error state
    // always follow the latest arguments.
    val model = StationDetailModel.from(station, playback, isFavorite)
    val context = LocalContext.current
    val stationId = station?.id
    // The list is cached by station id and catalog, so a new station object with the same id and
    // the same catalog reuses the old list rather than calling build again.
    val similar = remember(stationId, catalog) {
        SimilarStationsUi.build(station, catalog)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .semantics { testTag = "station_detail_screen" }
    ) {
        TopAppBar(
            title = { Text(stringResource(R.string.station_details)) },
            navigationIcon = {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { testTag = "station_detail_back" }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.action_back)
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                titleContentColor = theme.textMain,
                navigationIconContentColor = theme.textMain
            )
        )

        // This branch replaces all of the station content with a message and a back button, which
        // leaves the user a way out even when the model is not available.
        if (!model.available) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.station_detail_unavailable),
                    color = theme.textMuted,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(12.dp))
                Button(onClick = onBack) { Text(stringResource(R.string.action_back)) }
            }
            // Column is inline, so this return leaves StationDetailScreen itself, and the
            // scrolling content below is never composed for an unavailable model.
            return
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            StationArtwork(station, null, theme, 168.dp, model.stationName)

            Spacer(Modifier.height(14.dp))
            Text(
                text = model.stationName,
                modifier = Modifier.semantics { heading() },
                color = theme.textMain,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )

            // The subtitle reuses the COUNTRY and LANGUAGE metadata rows, which also appear again
            // in the metadata list further down.
            val country = model.rows.firstOrNull { it.kind == StationDetailRowKind.COUNTRY }?.value
            val language = model.rows.firstOrNull { it.kind == StationDetailRowKind.LANGUAGE }?.value
            // For example, country "France" and language "French" give "France · French", a single
            // value shows alone, and neither value gives an empty string, which the blank check
            // then hides.
            val subtitle = listOfNotNull(country, language).joinToString(" · ")
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = theme.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2
                )
            }

            if (model.curated) {
                Spacer(Modifier.height(6.dp))
                // The chip has a no-op click handler and serves only as a visual badge for curated
                // stations.
                AssistChip(
                    onClick = {},
                    label = { Text(stringResource(R.string.station_detail_curated)) }
                )
            }

            Spacer(Modifier.height(16.dp))

            // The status line appears only for the current station, and it turns to the theme's
            // error color when the model reports a terminal error.
            if (model.isCurrent) {
                val statusText = playerStatusText(playback)
                val statusColor: Color =
                    if (model.isTerminalError) MaterialTheme.colorScheme.error else theme.textMuted
                Text(
                    text = statusText,
                    color = statusColor,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.semantics { testTag = "station_detail_status" }
                )
                Spacer(Modifier.height(10.dp))
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label is resolved here because stringResource is composable and cannot be
                // called inside the non-composable semantics block below.
                val playLabel = stringResource(if (model.isPlaying) R.string.cd_pause else R.string.cd_play)
                Button(
                    onClick = onPlayPause,
                    modifier = Modifier.semantics {
                        testTag = "station_detail_play"
                        // The description follows model.isPlaying and matches the localized
                        // visible label below.
                        contentDescription = playLabel
                    }
                ) {
                    Icon(
                        imageVector = if (model.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null
                    )
                    Spacer(Modifier.size(8.dp))
                    // The visible text uses the same resource choice as playLabel, so the spoken
                    // label and the shown label always agree.
                    Text(stringResource(if (model.isPlaying) R.string.cd_pause else R.string.cd_play))
                }
                // The station name is passed as a format argument, so the spoken label names the
                // station it acts on.
                val favoriteLabel = stringResource(
                    if (model.isFavorite) R.string.cd_unfavorite else R.string.cd_favorite,
                    model.stationName
                )
                // The fixed 48dp size keeps the icon-only button at the usual minimum touch
                // target.
                IconButton(
                    onClick = onToggleFavorite,
                    modifier = Modifier
                        .size(48.dp)
                        .semantics {
                            testTag = "station_detail_favorite"
                            // The localized description mirrors model.isFavorite.
                            contentDescription = favoriteLabel
                        }
                ) {
                    // The button carries the description, so the icon has none of its own.
                    Icon(
                        imageVector = if (model.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        tint = if (model.isFavorite) MaterialTheme.colorScheme.tertiary else theme.textMuted
                    )
                }
            }

            // Retry is offered only for a terminal error, and it sits below the play row without
            // replacing it.
            if (model.isTerminalError) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.semantics { testTag = "station_detail_retry" }
                ) { Text(stringResource(R.string.action_retry)) }
            }

            if (model.showNowPlaying) {
                Spacer(Modifier.height(18.dp))
                NowPlayingCard(model, theme)
            }

            // Every row is listed in model order, and MetadataRow supplies the label that matches
            // each row's kind.
            if (model.rows.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    model.rows.forEach { row -> MetadataRow(row, theme) }
                }
            }

            // Copying the property into a local lets the null check smart-cast it, so the click
            // lambda captures a non-null String.
            val website = model.website
            if (website != null) {
                Spacer(Modifier.height(18.dp))
                OutlinedButton(
                    onClick = {
                        // Any failure to launch a viewer is swallowed
                        runCatching {
                            // Among the swallowed failures is ActivityNotFoundException, which is
                            // thrown when no installed app handles the parsed URI.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(website)))
                        }
                    },
                    modifier = Modifier.semantics { testTag = "station_detail_website" }
                ) { Text(stringResource(R.string.station_detail_website)) }
            }

            // The whole section, heading included, is skipped when build returns an empty list.
            if (similar.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { testTag = "station_detail_similar" },
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.similar_stations),
                        modifier = Modifier.semantics { heading() },
                        color = theme.textMuted,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // A row is marked playing only when its id equals selectedStationId, so a null
                    // selection marks none. Each of the three callbacks gets the similar station's
                    // id rather than the id of the station on this screen.
                    similar.forEach { spot ->
                        StationRow(
                            station = spot.station,
                            isFavorite = spot.station.id in favoriteIds,
                            isPlaying = spot.station.id == selectedStationId,
                            onNavigate = { onSimilarStationClick(spot.station.id) },
                            onToggleFavorite = { onToggleSimilarFavorite(spot.station.id) },
                            onShowDetails = { onOpenSimilarStationDetail(spot.station.id) }
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // The report button is always shown for an available station, whatever the playback or
            // favorite state.
            TextButton(
                onClick = onReport,
                modifier = Modifier.semantics { testTag = "station_detail_report" }
            ) { Text(stringResource(R.string.report_station)) }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * The card picks its text from the model: nowPlayingDisplayText wins when it is non-null, and
 * otherwise it falls back to artist and title.
 */
@Composable
private fun NowPlayingCard(model: StationDetailModel, theme: StationTheme) {
    val shape = RoundedCornerShape(16.dp)
    // The panel color at 60% alpha lets the background show through the card.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { testTag = "station_detail_now_playing" },
        shape = shape,
        color = theme.panel.copy(alpha = 0.6f)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.now_playing_title),
                color = theme.textMuted,
                style = MaterialTheme.typography.labelMedium
            )
            // For example, artist "Nina" with title "Blue" gives "Nina — Blue", a missing title
            // gives just "Nina", and when both are null the text is empty.
            val display = model.nowPlayingDisplayText
                ?: listOfNotNull(model.nowPlayingArtist, model.nowPlayingTitle)
                    .joinToString(" — ")
            Text(
                text = display,
                color = theme.textMain,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * This draws one metadata row, with its label on the left and its value on the right.
 */
@Composable
private fun MetadataRow(row: StationDetailRow, theme: StationTheme) {
    // The when is used as an expression, so it has to cover every StationDetailRowKind, and adding
    // a new kind will not compile until it gets a label here.
    val label = stringResource(
        when (row.kind) {
            StationDetailRowKind.COUNTRY -> R.string.station_detail_country
            // The language and genre labels reuse the filter screen's string resources.
            StationDetailRowKind.LANGUAGE -> R.string.filters_language
            StationDetailRowKind.GENRE -> R.string.filters_category
            StationDetailRowKind.AUDIO -> R.string.station_detail_audio
        }
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, color = theme.textMuted, style = MaterialTheme.typography.bodyMedium)
        // SpaceBetween pushes the value to the right edge, and the start padding keeps a gap of at
        // least 16dp from a long label.
        Text(
            text = row.value,
            modifier = Modifier.padding(start = 16.dp),
            color = theme.textMain,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}
