package net.torlazo.radio.tv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvSelectPressGate
import net.torlazo.radio.ui.theme.StationTheme

// Space taken from the artwork frame by the focus border and inner padding.
private val ArtworkInsetTotal = (3.dp - 1.5.dp) * 2 + 10.dp * 2

@Composable
private fun BoxWithConstraintsScope.TvArtworkContent(
    frameMax: androidx.compose.ui.unit.Dp,
    artworkFocus: FocusRequester,
    ambientGate: TvSelectPressGate,
    onOpenAmbient: () -> Unit,
    theme: StationTheme,
    staticAlpha: Float,
    artworkFocused: MutableState<Boolean>,
    playFocus: FocusRequester,
    station: RadioStation?,
    trackArtworkUri: String?,
    chromeAlpha: Float,
) {
    // The frame is the smallest of the available width, the available height and frameMax, so the
    // square tile always fits its constraints.
    val frame: Dp = minOf(maxWidth, maxHeight, frameMax)
    // This is resolved here because stringResource is composable and cannot be called inside the
    // semantics block.
    val ambientLabel = stringResource(R.string.tv_ambient_open)
    Box(
        modifier = Modifier
            .size(frame)
            .focusRequester(artworkFocus)
            .onFocusChanged {
                artworkFocused.value = it.isFocused
                // The ambient gate is reset whenever the tile loses focus, so its state never
                // carries over to a later focus.
                if (!it.isFocused) ambientGate.cancel()
            }
            .focusProperties { down = playFocus }
            .onPreviewKeyEvent { event -> ambientGate.handle(event, onOpenAmbient) }
            .focusable()
            .drawBehind {
                // This is drawn before the clip, so the accent glow is not cut to the artwork
                // shape. It fades out over 0.7 of the shorter side.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(theme.accent.copy(alpha = 0.26f), Color.Transparent),
                        radius = size.minDimension * 0.7f,
                        center = this.center,
                    )
                )
            }
            .clip(TvShapes.artwork)
            .tvPanel(TvShapes.artwork, theme.accent)
            .border(
                width = if (artworkFocused.value) 3.dp else 1.5.dp,
                color = theme.accent.copy(alpha = if (artworkFocused.value) 1f else 0.45f),
                shape = TvShapes.artwork,
            )
            .padding(10.dp)
            .semantics { contentDescription = ambientLabel }
            .alpha(staticAlpha),
        contentAlignment = Alignment.TopStart,
    ) {
        // The artwork is shrunk by ArtworkInsetTotal (23dp) so it fits inside the border and
        // padding; a 300dp frame gives a 277dp image.
        TvStationArtwork(
            station = station,
            size = frame - ArtworkInsetTotal,
            contentDescription = station?.name ?: stringResource(R.string.app_name),
            accent = theme.accent,
            trackArtworkUrl = trackArtworkUri,
        )
        // The icon is decorative, because the tile's semantics already carry the ambient label.
        Icon(
            imageVector = Icons.Filled.Fullscreen,
            contentDescription = null,
            tint = Color.White.copy(alpha = (if (artworkFocused.value) 0.95f else 0.5f) * chromeAlpha),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(if (artworkFocused.value) 28.dp else 22.dp),
        )
    }
}
