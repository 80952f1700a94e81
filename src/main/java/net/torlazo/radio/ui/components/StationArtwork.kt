/*
 * Draws a square, rounded station artwork tile and picks which image it shows. A non-blank track
 * artwork URI wins; otherwise resolveStationArtworkModel asks ArtworkUrlPolicy for the station's
 * logo or poster, and if that gives nothing, it accepts the playback artwork URI only when it is
 * https. Coil then loads the chosen model, and the bundled logo placeholder stands in while
 * loading and on error.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import net.torlazo.radio.R
import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.ui.theme.RadioDimens
import net.torlazo.radio.ui.theme.StationTheme

/**
 * Station / playback artwork surface. Shows a real artwork URL when one exists
 * (track cover, station logo, remote poster), otherwise a bundled app
 * placeholder. Loads through Coil.
 */
@Composable
fun StationArtwork(
    station: RadioStation?,
    playbackArtworkUri: String?,
    theme: StationTheme,
    size: Dp,
    contentDescriptionName: String,
    modifier: Modifier = Modifier,
    trackArtworkUri: String? = null,
) {
    // The choice is recomputed only when one of these keys changes. A blank track URI counts as
    // absent, so it falls through to station artwork.
    val model = remember(station?.id, station?.logoUrl, station?.posterUrl, playbackArtworkUri, trackArtworkUri) {
        // Prefer track-specific artwork.
        if (!trackArtworkUri.isNullOrBlank()) trackArtworkUri
        else resolveStationArtworkModel(station, playbackArtworkUri)
    }
    // One shape value is used for both clip and border, so the border follows the clipped corners.
    val shape = RoundedCornerShape(RadioDimens.radiusLg)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(theme.glass)
            .border(RadioDimens.glassBorder, theme.border, shape),
        contentAlignment = Alignment.Center,
    ) {
        val context = LocalContext.current
        val request = ImageRequest.Builder(context)
            .data(model)
            .crossfade(true)
            .build()
        // The image is inset by 8% of the tile, so a 64dp tile leaves 5.12dp on each side.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = stringResource(R.string.cd_station_logo, contentDescriptionName),
            modifier = Modifier
                .fillMaxSize()
                .padding(size * 0.08f),
            loading = { ArtworkPlaceholder(size) },
            error = { ArtworkPlaceholder(size) },
            contentScale = ContentScale.Fit,
        )
    }
}

/** Resolves the preferred artwork model for a station, falling back to an https playback artwork URI. */
fun resolveStationArtworkModel(station: RadioStation?, playbackArtworkUri: String? = null): String? {
    // A non-null URL from the policy returns at once, so a station logo or poster beats playback
    // artwork.
    ArtworkUrlPolicy.resolve(station?.logoUrl, station?.posterUrl)
        .url
        ?.let { return it }
    return playbackArtworkUri
        ?.takeIf { it.startsWith("https://", ignoreCase = true) }
}

@Composable
private fun ArtworkPlaceholder(size: Dp) {
    // The padding is 18% of size, kept between 4 and 28: 64dp gives 11.52dp, 200dp is held to
    // 28dp, and 16dp is raised to 4dp.
    val pad = (size.value * 0.18f).coerceIn(4f, 28f).dp
    Image(
        painter = painterResource(R.drawable.radioplayer_logo_192),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .padding(pad),
        contentScale = ContentScale.Fit,
    )
}
