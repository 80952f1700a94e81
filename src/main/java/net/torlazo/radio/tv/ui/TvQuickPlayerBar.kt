/*
 * Renders a compact TV now-playing bar in Compose: station artwork, the station name with a
 * one-line track or status label, icon transport buttons, a favorite toggle and an expand button.
 * Playback state comes from TvPlayerUi and the favorite flag, and every action is forwarded
 * through the caller's lambdas, so the bar keeps no state of its own. The row is a focus group
 * with focusRestorer, so D-pad focus coming back into the bar returns to the child that last held
 * it. One optional requester lets callers move focus into the bar, and another lets the previous
 * button pass focus leftward.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvPlayerUi

/** Collapsed bottom bar: artwork + name + icon-only transport + favorite + expand. */
@Composable
fun TvQuickPlayerBar(
    station: RadioStation?,
    ui: TvPlayerUi,
    isFavorite: Boolean,
    accent: Color,
    onPlayPause: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    leftFocusTarget: FocusRequester? = null,
) {
    // A single 52 dp size is shared by the four transport and favorite buttons and the expand
    // button, so they line up.
    val btn = 52.dp
    // A null station gives an empty name rather than null, so the text and the semantics label
    // still render.
    val name = station?.name.orEmpty()
    // Track text wins; statusText(ui.status) is used only when trackDisplayText is null, so a
    // non-null blank track text is not replaced by the status.
    val playerLabel = ui.trackDisplayText ?: statusText(ui.status)
    // The requester is chained only when supplied; otherwise the empty Modifier leaves the chain
    // unchanged.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusGroup()
            .focusRestorer()
            .tvPanel(TvShapes.panel)
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .semantics {
                // Accessibility gets one merged label: with name "Jazz FM" and label "Live" it
                // reads "Jazz FM, Live", while a blank label leaves just the name.
                contentDescription = if (playerLabel.isNotBlank()) "$name, $playerLabel" else name
            },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 48 dp artwork is slightly smaller than the 52 dp buttons, and the name doubles as
        // its accessibility description.
        TvStationArtwork(station, size = 48.dp, contentDescriptionName = name, accent = accent)

        // weight(1f) gives this column all the width the fixed-size artwork and buttons leave, so
        // long names ellipsize on one line instead of pushing the controls off the bar.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank labels drop the second line entirely, leaving the name alone in the column.
            if (playerLabel.isNotBlank()) {
                Text(
                    text = playerLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Adds 4 dp to the row's 16 dp spacing before the controls.
        Spacer(Modifier.width(4.dp))
        // TransportRow is a RowScope extension, so it can only be called inside a Row like this
        // one.
        TransportRow(ui, isFavorite, accent, btn, onSkipPrevious, onPlayPause, onSkipNext, onToggleFavorite, leftFocusTarget)

        Spacer(Modifier.width(4.dp))
        TvControlButton(Icons.Filled.OpenInFull, stringResource(R.string.tv_cd_open_player), accent, btn, onExpand)
    }
}

/**
 * Lays out previous, play/pause, next and favorite buttons 10 dp apart, each driven by flags from
 * TvPlayerUi.
 */
@Composable
private fun RowScope.TransportRow(
    ui: TvPlayerUi,
    isFavorite: Boolean,
    accent: Color,
    buttonSize: Dp,
    onSkipPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    leftFocusTarget: FocusRequester?,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Lets the previous button hand focus to the given target when moving left
        val prevMod = if (leftFocusTarget != null) Modifier.focusProperties { left = leftFocusTarget } else Modifier
        // Previous and next both use ui.skipEnabled, so they are enabled or disabled together;
        // only previous carries the left-focus override.
        TvControlButton(Icons.Filled.SkipPrevious, stringResource(R.string.tv_cd_previous), accent, buttonSize, onSkipPrevious, prevMod, enabled = ui.skipEnabled)
        // The icon and description both follow playPauseAction: Pause shows the pause icon, any
        // other value shows play, and showBuffering is passed as busy to this button only.
        TvControlButton(
            icon = if (ui.playPauseAction == TvPlayerUi.PlayPause.Pause) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (ui.playPauseAction == TvPlayerUi.PlayPause.Pause) stringResource(R.string.tv_cd_pause) else stringResource(R.string.tv_cd_play),
            accent = accent,
            size = buttonSize,
            onClick = onPlayPause,
            busy = ui.showBuffering,
        )
        TvControlButton(Icons.Filled.SkipNext, stringResource(R.string.tv_cd_next), accent, buttonSize, onSkipNext, enabled = ui.skipEnabled)
        // A favorite shows the filled heart with the remove description, otherwise the outline
        // with the add description; active mirrors isFavorite and enabled comes from
        // ui.favoriteEnabled.
        TvControlButton(
            icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = if (isFavorite) stringResource(R.string.tv_cd_remove_favorite) else stringResource(R.string.tv_cd_add_favorite),
            accent = accent,
            size = buttonSize,
            onClick = onToggleFavorite,
            enabled = ui.favoriteEnabled,
            active = isFavorite,
        )
    }
}
