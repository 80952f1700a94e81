package net.torlazo.radio.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvPlayerUi
import net.torlazo.radio.ui.components.AudioVisualizerBars
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.VisualizerFrame

/**
 * Station context as quiet chips, taken from the station subtitle, followed by a status chip.
 * Whatever we don't know is simply absent.
 */
@Composable
private fun MetadataLine(station: RadioStation?, ui: TvPlayerUi, theme: StationTheme, height: Dp) {
    // A subtitle such as "Jazz · Paris" becomes the chips "Jazz" and "Paris". A null station or
    // empty parts leave only the status chip.
    val tags = station?.let { stationSubtitle(it) }?.split(" · ")?.map { it.trim() }?.filter { it.isNotEmpty() }
        .orEmpty()
    // The fixed height keeps the line the same size whether or not any tags exist.
    Box(Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tags.forEach { tag -> TvChip(tag, accent = theme.accent, maxWidth = 150.dp) }
        // The status shows as a dot chip that pulses while playing; errors use a short label
        // in the error colour.
        val error = isErrorStatus(ui.status)
        val statusLabel = if (error) stringResource(R.string.tv_status_error_short) else statusText(ui.status)
        TvChip(
            statusLabel,
            accent = if (error) MaterialTheme.colorScheme.error else theme.accent,
            pulsing = ui.status == TvPlayerUi.Status.Playing,
            dotOnly = true,
        )
    }
    }
}

/** True when the stream is in a terminal or recoverable error state. */
private fun isErrorStatus(s: TvPlayerUi.Status): Boolean =
    s == TvPlayerUi.Status.TerminalError || s == TvPlayerUi.Status.RecoverableError

/** The single small line under the title: the error message on failure, otherwise "artist — title". */
private fun TvPlayerUi.playerSecondaryLine(): String? {
    // An error status with a blank message falls through to the track line instead of showing
    // nothing.
    if (isErrorStatus(status) && !errorMessage.isNullOrBlank()) return errorMessage
    // Null parts are dropped, so the separator only appears when both are known. For example,
    // artist "A" with no title gives "A", and neither gives null rather than an empty string.
    return listOfNotNull(trackArtist, trackTitle).joinToString(" — ").ifBlank { null }
}

/**
 * The audio visualizer for the player. Collects [flow] with lifecycle awareness and draws
 * the bars across the full width.
 */
@Composable
private fun TvVisualizer(
    flow: StateFlow<VisualizerFrame>,
    buffering: Boolean,
    theme: StationTheme,
    height: Dp,
) {
    // Collection pauses while the lifecycle is below STARTED, so hidden screens do not redraw
    // bars.
    val frame by flow.collectAsStateWithLifecycle()
    AudioVisualizerBars(
        frame = frame,
        buffering = buffering,
        theme = theme,
        height = height,
        modifier = Modifier.fillMaxWidth(),
    )
}
