package net.torlazo.radio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.tv.TvPlayerUi

// Circular control button; the primary variant gets a shadow and a gradient fill.
@Composable
fun TvControlButton(
    icon: ImageVector,
    label: String,
    accent: Color,
    size: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    active: Boolean = false,
    busy: Boolean = false,
    focusRequester: FocusRequester? = null,
    focusOutline: Color = accent,
) {
    // Modifier order matters: the shadow comes before the fill so it draws beneath it, and the
    // focus requester is attached ahead of the selectable handling.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .size(size)
            .then(if (primary) Modifier.shadow(18.dp, CircleShape, ambientColor = accent, spotColor = accent) else Modifier)
            .tvSelectable(
                focusOutline = focusOutline,
                enabled = enabled,
                shape = CircleShape,
                onClick = onClick,
            )
            .then(
                when {
                    // Primary wins over active, so a primary button never shows the active tint.
                    primary -> Modifier
                            .border(1.5.dp, Color.Black.copy(alpha = 0.32f), CircleShape)
                            .background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.82f))), CircleShape)
                    active -> Modifier.background(accent.copy(alpha = 0.22f), CircleShape)
                    else -> Modifier.tvPanel(shape = CircleShape)
                },
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // Busy swaps the icon for a spinner but leaves the button clickable; only enabled turns
        // clicks off.
        if (busy) {
            // Spinner is 42% and icon 48% of the button, e.g. 64.dp gives about 26.9.dp and
            // 30.7.dp.
            CircularProgressIndicator(
                modifier = Modifier.size(size * 0.42f),
                color = if (primary) Color.Black else accent,
                strokeWidth = 3.dp,
            )
        } else {
            // No description here because the Box's semantics already carries the label, so it is
            // announced once.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.48f),
                tint = when {
                    primary -> Color.Black
                    // Dimming for disabled applies only to the plain variant; primary and active
                    // icons keep full colour.
                    active -> accent
                    else -> MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.4f)
                },
            )
        }
    }
}

/**
 * The when has no else, so adding a Status without a string here fails to compile.
 */
@Composable
fun statusText(status: TvPlayerUi.Status): String = stringResource(
    when (status) {
        TvPlayerUi.Status.Idle -> R.string.tv_status_idle
        TvPlayerUi.Status.Connecting -> R.string.tv_status_connecting
        TvPlayerUi.Status.Buffering -> R.string.tv_status_buffering
        TvPlayerUi.Status.Playing -> R.string.tv_status_playing
        TvPlayerUi.Status.Paused -> R.string.tv_status_paused
        TvPlayerUi.Status.Reconnecting -> R.string.tv_status_reconnecting
        TvPlayerUi.Status.WaitingForNetwork -> R.string.tv_status_waiting_for_network
        TvPlayerUi.Status.RecoverableError -> R.string.tv_status_error_recoverable
        TvPlayerUi.Status.TerminalError -> R.string.tv_status_error_terminal
        TvPlayerUi.Status.Stopped -> R.string.tv_status_stopped
    },
)
