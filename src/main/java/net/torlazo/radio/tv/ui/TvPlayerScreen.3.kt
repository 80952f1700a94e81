package net.torlazo.radio.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvPlayerUi
import net.torlazo.radio.tv.TvSelectPressGate
import net.torlazo.radio.ui.theme.StationTheme

@Composable
fun TvPlayerScreen(
    station: RadioStation?,
    ui: TvPlayerUi,
    theme: StationTheme,
    isFavorite: Boolean,
    trackArtworkUri: String?,
    showVisualizer: Boolean,
    visualizerFrameFlow: StateFlow<VisualizerFrame>,
    quickStations: List<RadioStation>,
    railFocusRequester: FocusRequester,
    ambientGate: TvSelectPressGate,
    chromeAlpha: Float,
    staticAlpha: Float,
    onOpenAmbient: () -> Unit,
    onRetry: () -> Unit,
    onSkipPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    onQuickStationSelect: (RadioStation) -> Unit,
) {
    // playFocus is handed to the carousel, carouselEntry is the DOWN target from the controls, and
    // artworkFocus is the UP target from play/pause.
    val artworkFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val carouselEntry = remember { FocusRequester() }
    val artworkFocused = remember { mutableStateOf(false) }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(theme.background)
    ) {
        val compactHeight = maxHeight < CompactScreenBelow
        val showQuickStations = quickStations.isNotEmpty()
        // Every value below has a compact and a regular variant, chosen once by the available
        // height.
        val fixedTopBias = if (compactHeight) PlayerTopBiasCompact else PlayerTopBias
        val fixedBottomSafe = if (compactHeight) 10.dp else 12.dp
        val verticalReserve = if (compactHeight) VerticalReserveCompact else VerticalReserve
        val artworkFrameMax = if (compactHeight) ArtworkFrameCompact else ArtworkFrameMax
        val primaryButton = if (compactHeight) PrimaryButtonCompact else PrimaryButton
        val secondaryButton = if (compactHeight) SecondaryButtonCompact else SecondaryButton
        val columnGap = if (compactHeight) ColumnGapCompact else ColumnGap

        // Info column is shifted left by this amount.
        val infoHorizontalShift = if (compactHeight) 34.dp else 48.dp
        val stationNameLineHeight = if (compactHeight) 34.dp else 38.dp
        val metadataBandHeight = if (compactHeight) 32.dp else 34.dp
        val stationNameMetaGap = if (compactHeight) 7.dp else 8.dp
        val metadataControlGap = if (compactHeight) 21.dp else 28.dp
        // 4dp spacer plus 20dp for the single-line text. It must match the Spacer and Text added
        // when playerSecondaryLine(ui) is non-null below.
        val secondaryErrorLineHeight = if (playerSecondaryLine(ui) != null) 4.dp + 20.dp else 0.dp
        val controlButtonAllowance = primaryButton + 8.dp
        // Must add up the info column's children in order: name box, gap, metadata band, optional
        // error line, gap and control row. If a child changes height without this sum, the column
        // clips inside topRowHeight.
        val infoPanelMinHeight =
            stationNameLineHeight + stationNameMetaGap + metadataBandHeight + secondaryErrorLineHeight + metadataControlGap + controlButtonAllowance

        val visualizerMinHeight = if (compactHeight) VisualizerMinCompact else VisualizerMin
        val visualizerMaxHeight = if (compactHeight) VisualizerMaxCompact else VisualizerMax
        val visualizerPreferredHeight = if (compactHeight) 64.dp else 80.dp
        val visualizerHorizontalPadding = if (compactHeight) VisualizerSidePadCompact else VisualizerSidePad
        val quickCardHeight = if (compactHeight) {
            76.dp
        } else {
            TvQuickCardHeight
        }
        val quickTitleHeight = if (compactHeight) 20.dp else 22.dp
        val quickCarouselVerticalPadding = if (compactHeight) 8.dp else 10.dp
        // Space reserved for the carousel: 8dp, title, card and padding on both sides. When
        // compact that is 8+20+76+8*2 = 120dp; with no quick stations it is 0.
        val quickCarouselBlockHeight =
            if (showQuickStations) 8.dp + quickTitleHeight + quickCardHeight + quickCarouselVerticalPadding * 2 else 0.dp
        val visibleVisualizerTopGap = if (showVisualizer) {
            if (compactHeight) 7.dp else 8.dp
        } else {
            0.dp
        }
        // The gap above the carousel is wider when the visualizer sits above it, and zero when
        // there is no carousel.
        val visibleCarouselTopGap = if (showQuickStations) {
            if (showVisualizer) {
                if (compactHeight) 12.dp else 14.dp
            } else {
                if (compactHeight) 10.dp else 12.dp
            }
        } else {
            0.dp
        }
        // Height left for the top row and visualizer after the fixed bands. The floor keeps it at
        // least the info panel's minimum plus the visualizer minimum, so on a short screen the
        // column overflows the bottom rather than shrinking the controls.
        val flexibleTotal = (maxHeight -
                fixedTopBias -
                fixedBottomSafe -
                verticalReserve -
                visibleVisualizerTopGap -
                visibleCarouselTopGap -
                quickCarouselBlockHeight)
            .coerceAtLeast(infoPanelMinHeight + if (showVisualizer) visualizerMinHeight else 0.dp)
        val visualizerBlockHeight = if (showVisualizer) {
            // Uses the preferred height unless less space remains after the info panel, then
            // clamps it. The flexibleTotal floor keeps the remainder at or above
            // visualizerMinHeight. coerceIn requires visualizerMinHeight <= visualizerMaxHeight.
            minOf(visualizerPreferredHeight, flexibleTotal - infoPanelMinHeight).coerceIn(
                visualizerMinHeight,
                visualizerMaxHeight,
            )
        } else {
            0.dp
        }
        // coerceIn needs infoPanelMinHeight not above the cap. With the error line shown, that
        // holds only while artworkFrameMax is at least 84dp (38+8+34+24 minus 20), or 77dp when
        // compact.
        val topRowHeight = (flexibleTotal - visualizerBlockHeight).coerceIn(
            infoPanelMinHeight,
            artworkFrameMax + controlButtonAllowance + metadataControlGap + 20.dp,
        )

        Column(
            Modifier
                .fillMaxSize()
                .padding(top = fixedTopBias, bottom = fixedBottomSafe),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(topRowHeight),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .widthIn(max = HeroMaxWidth)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(columnGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(0.5f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        val renderedArtwork = rememberRenderedTvStationArtworkUri(
                            trackArtworkUri = trackArtworkUri,
                            stationLogoUri = station?.logoUrl,
                            targetSizePx = LocalDensity.current.run { artworkFrameMax.roundToPx() },
                            mirrorStreamsToLeft = station?.usesMirroredTvArtworkFallback() == true,
                        )
                        Box(
                            modifier = Modifier
                                .size((artworkFrameMax).coerceAtMost(maxWidth - 8.dp).coerceAtMost(maxHeight - 8.dp))
                                .clip(RoundedCornerShape(34.dp))
                                .background(theme.surface)
                                .alpha(staticAlpha)
                                .focusRequester(artworkFocus)
                                .focusable()
                                .onFocusChanged { artworkFocused.value = it.isFocused || it.hasFocus }
                                .tvClickable(
                                    role = Role.Button,
                                    onClick = ambientGate.guard(onOpenAmbient),
                                ),
                        ) {
                            tvArtworkBitePainter(renderedArtwork)?.let { painter ->
                                Image(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(34.dp)),
                                    painter = painter,
                                    contentDescription = station?.let { stringResource(R.string.tv_station_logo_cd, it.name) },
                                    contentScale = ContentScale.Crop,
                                )
                            }
                            // Drawn after the image so it sits on top, darkening toward the bottom
                            // with the same 34dp corners as the frame.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        brush = Brush.verticalGradient(
                                            colors = listOf(
                                                Color.Black.copy(alpha = 0.08f),
                                                Color.Black.copy(alpha = 0.55f),
                                            )
                                        ),
                                        shape = RoundedCornerShape(34.dp),
                                    ),
                            )
                        }
                    }

                    Column(
                        modifier = Modifier
                            .weight(0.5f)
                            .fillMaxHeight()
                            .widthIn(max = InfoColumnMaxWidth)
                            .offset(x = -infoHorizontalShift),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // With no station, a placeholder string stands in for the name.
                        val name = station?.name ?: stringResource(R.string.tv_player_no_station)

                        // Station name fades with staticAlpha.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(stationNameLineHeight)
                                .alpha(staticAlpha),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                modifier = Modifier.semantics { contentDescription = name },
                                text = name,
                                color = theme.textMain,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.headlineLarge,
                            )
                        }

                        Spacer(Modifier.height(stationNameMetaGap))

                        MetadataLine(station, ui, theme, metadataBandHeight)

                        playerSecondaryLine(ui)?.let { errorText ->
                            Spacer(Modifier.height(4.dp))
                            Text(
                                modifier = Modifier.fillMaxWidth(),
                                text = errorText,
                                color = if (ui.errorMessage != null && isErrorStatus(ui.status)) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    theme.textMuted
                                },
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Spacer(Modifier.height(metadataControlGap))
                        // Keyed on showQuickStations so the lambda is rebuilt when the carousel
                        // appears or disappears. Without a carousel, DOWN falls back to default
                        // focus search.
                        val playerQuickStationDown = remember(showQuickStations) {
                            { props: FocusProperties ->
                                if (showQuickStations) {
                                    props.down = carouselEntry
                                }
                            }
                        }

                        // focusGroup makes the DOWN override apply to every control in the row,
                        // not just one button.
                        Box(
                            modifier = Modifier
                                .focusGroup()
                                .focusProperties(playerQuickStationDown)
                                .alpha(chromeAlpha),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(ControlGap),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TvControlButton(
                                    icon = Icons.Filled.SkipPrevious,
                                    contentDescription = stringResource(R.string.tv_cd_previous),
                                    tint = theme.accent,
                                    buttonSize = secondaryButton,
                                    onClick = onSkipPrevious,
                                    enabled = ui.skipEnabled,
                                )
                                TvControlButton(
                                    icon = if (ui.playPauseAction == TvPlayerUi.PlayPause.Pause) {
                                        Icons.Filled.Pause
                                    } else {
                                        Icons.Filled.PlayArrow
                                    },
                                    contentDescription = if (ui.playPauseAction == TvPlayerUi.PlayPause.Pause) {
                                        stringResource(R.string.tv_cd_pause)
                                    } else {
                                        stringResource(R.string.tv_cd_play)
                                    },
                                    tint = theme.accent,
                                    buttonSize = primaryButton,
                                    onClick = onPlayPause,
                                    primary = true,
                                    buttonModifier = Modifier.focusProperties {
                                        // UP from play/pause goes to the artwork.
                                        up = artworkFocus
                                    },
                                    buffering = ui.showBuffering,
                                    focusRequester = playFocus,
                                    iconTint = Color.White,
                                )
                                TvControlButton(
                                    icon = Icons.Filled.SkipNext,
                                    contentDescription = stringResource(R.string.tv_cd_next),
                                    tint = theme.accent,
                                    buttonSize = secondaryButton,
                                    onClick = onSkipNext,
                                    enabled = ui.skipEnabled,
                                )
                                TvControlButton(
                                    icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    contentDescription = if (isFavorite) {
                                        stringResource(R.string.tv_cd_remove_favorite)
                                    } else {
                                        stringResource(R.string.tv_cd_add_favorite)
                                    },
                                    tint = if (isFavorite) theme.accent2 else theme.accent,
                                    buttonSize = secondaryButton,
                                    onClick = onToggleFavorite,
                                    enabled = ui.favoriteEnabled,
                                    selected = isFavorite,
                                )
                            }
                            if (ui.showRetry) {
                                // Aligned to the end, then pushed one button plus gap further
                                // right. It sits beside the row without widening the centred Box,
                                // so the main controls do not move when retry appears.
                                TvControlButton(
                                    icon = Icons.Filled.Refresh,
                                    contentDescription = stringResource(R.string.tv_cd_retry),
                                    tint = theme.accent,
                                    buttonSize = secondaryButton,
                                    onClick = onRetry,
                                    buttonModifier = Modifier
                                        .align(Alignment.CenterEnd)
                                        .offset(x = secondaryButton + ControlGap),
                                )
                            }
                        }
                    }
                }
            }

            if (showVisualizer) {
                // The gap value is already zero when the visualizer is hidden, but this branch
                // also skips the Spacer entirely.
                Spacer(Modifier.height(visibleVisualizerTopGap))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = visualizerHorizontalPadding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    TvVisualizer(
                        flow = visualizerFrameFlow,
                        buffering = ui.showBuffering,
                        theme = theme,
                        height = visualizerBlockHeight,
                    )
                }
            }

            if (showQuickStations) {
                // The carousel fades with chromeAlpha like the controls, not with staticAlpha like
                // the artwork and name.
                Spacer(Modifier.height(visibleCarouselTopGap))
                Box(
                    modifier = Modifier.alpha(chromeAlpha),
                    contentAlignment = Alignment.TopStart,
                ) {
                    TvPlayerQuickStations(
                        stations = quickStations,
                        cardHeight = quickCardHeight,
                        verticalPadding = quickCarouselVerticalPadding,
                        carouselEntry = carouselEntry,
                        playFocus = playFocus,
                        railFocusRequester = railFocusRequester,
                        onSelect = onQuickStationSelect,
                    )
                }
            }
        }
    }
}
