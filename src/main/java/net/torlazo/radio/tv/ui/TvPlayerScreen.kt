/*
 * Draws the TV now-playing screen with Jetpack Compose. TvPlayerScreen resolves the station theme,
 * the idle-dependent alphas and whether the visualizer shows, then passes everything to
 * EditorialPlayerBody. The body reads the available height, picks compact or regular sizes, and
 * splits the leftover height between a top row (artwork beside the info and control column), the
 * visualizer strip and the quick-stations carousel. Shared FocusRequesters for the play button,
 * artwork, carousel entry and the caller's rail link those regions for D-pad up, down and left.
 * Playback actions go back to the caller through callbacks; the only state kept here is focus, the
 * artwork-focused flag and the select-press gate.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvDisplayIdleState
import net.torlazo.radio.tv.TvDisplaySafetyPolicy
import net.torlazo.radio.tv.TvPlayerUi
import net.torlazo.radio.tv.TvQuickStation
import net.torlazo.radio.tv.TvSelectPressGate
import net.torlazo.radio.ui.components.AudioVisualizerBars
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.ui.theme.StationThemeResolver
import net.torlazo.radio.visualizer.VisualizerFrame

/**
 * Both columns get an equal share of the hero row's width after the gap; the info column is also
 * capped at INFO_COLUMN_MAX_WIDTH.
 */
private const val ARTWORK_COLUMN_WEIGHT = 0.5f
private const val INFO_COLUMN_WEIGHT     = 0.5f
/**
 * Upper bound only: the real frame is the smallest of the artwork column's width, its height and
 * this value.
 */
private val ARTWORK_FRAME_MAX               = 208.dp
private val ARTWORK_FRAME_COMPACT           = 192.dp
// Space taken from the artwork frame by the focus border and inner padding.
private val ARTWORK_INSET_TOTAL             = (3.dp - 1.5.dp) * 2 + 10.dp * 2
/**
 * Besides the button size, the primary size plus 8dp becomes controlButtonAllowance in the height
 * budget, so changing it shifts the whole vertical split.
 */
private val PRIMARY_BUTTON_SIZE_MAX         = 84.dp
private val PRIMARY_BUTTON_SIZE_COMPACT     = 78.dp
private val SECONDARY_BUTTON_SIZE_MAX       = 60.dp
private val SECONDARY_BUTTON_SIZE_COMPACT   = 58.dp
/**
 * Horizontal gap between control buttons; the retry button's offset also adds it, so it sits one
 * slot past the favourite button.
 */
private val CONTROL_ROW_GAP                 = 14.dp
private val CONTENT_GAP_MAX                 = 24.dp
private val CONTENT_GAP_COMPACT             = 20.dp
/**
 * The hero row fills the width up to this cap and is centred in the top Box on wider screens.
 */
private val HERO_MAX_WIDTH                  = 1040.dp
private val INFO_COLUMN_MAX_WIDTH           = 520.dp
private val CONTENT_HORIZONTAL_PADDING      = 20.dp
/**
 * Bounds for coerceIn on the visualizer height; the preferred heights in the body (80dp and 64dp)
 * lie inside each pair.
 */
private val VISUALIZER_HEIGHT_MIN           = 78.dp
private val VISUALIZER_HEIGHT_MAX           = 82.dp
private val VISUALIZER_HEIGHT_MIN_COMPACT   = 60.dp
private val VISUALIZER_HEIGHT_MAX_COMPACT   = 66.dp
private val VISUALIZER_HORIZONTAL_PADDING     = 20.dp
private val VISUALIZER_HORIZONTAL_PADDING_COMPACT = 16.dp
/**
 * Applied as the outer column's top padding and also subtracted from the height budget, so the two
 * stay in step.
 */
private val PLAYER_CONTENT_TOP_OFFSET       = 7.dp
private val PLAYER_CONTENT_TOP_OFFSET_COMPACT = 6.dp
/**
 * Only subtracted from the height budget and never applied as padding, so it remains as spare
 * space under the content in the Top-arranged column.
 */
private val PLAYER_CONTENT_VERTICAL_RESERVE = 12.dp
private val PLAYER_CONTENT_VERTICAL_RESERVE_COMPACT = 8.dp
// Screens below this size use the compact layout values.
private val COMPACT_SCREEN_BELOW            = 520.dp

/**
 * Entry point for the player screen: turns the caller's station and flags into derived values and
 * remembered focus helpers, then lays out through EditorialPlayerBody. The defaulted parameters
 * let callers leave out ambient mode, focus resets, track artwork and idle dimming.
 */
@Composable
fun TvPlayerScreen(
    station: RadioStation?,
    ui: TvPlayerUi,
    isFavorite: Boolean,
    visualizerEnabled: Boolean,
    isCasting: Boolean,
    visualizerFrameFlow: StateFlow<VisualizerFrame>,
    quickStations: List<TvQuickStation>,
    railFocusRequester: FocusRequester,
    onVisualizerActive: (Boolean) -> Unit,
    onPlayPause: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRetry: () -> Unit,
    onQuickStationSelect: (String) -> Unit,
    onOpenAmbient: () -> Unit = {},
    focusTick: Int = 0,
    trackArtworkUri: String? = null,
    displayIdleState: TvDisplayIdleState = TvDisplayIdleState.ACTIVE,
    modifier: Modifier = Modifier,
) {
    // Both alphas come from the idle state; chromeAlpha fades the controls, the carousel and the
    // fullscreen hint, while staticAlpha fades the station name and the artwork box.
    val chromeAlpha = TvDisplaySafetyPolicy.chromeAlpha(displayIdleState)
    val staticAlpha = TvDisplaySafetyPolicy.staticContentAlpha(displayIdleState)
    // Keyed on id, name and theme, so the resolver runs again only when one of those three
    // changes, not on every playback update.
    val theme = remember(station?.id, station?.name, station?.theme) {
        StationThemeResolver.resolve(
            station?.id,
            station?.name,
            station?.theme,
        )
    }
    // Created here rather than in the body so the focus-tick effect below can target it; the body
    // also uses it as the artwork's down target and the carousel's up target.
    val playFocus = remember { FocusRequester() }
    // Remembered so a key-down armed on the artwork survives recompositions until the matching
    // key-up.
    val ambientGate = remember { TvSelectPressGate() }

    // Move focus back to the play button whenever the focus tick changes.
    LaunchedEffect(focusTick) {
        // requestFocus throws when the requester is not attached to a focusable node, for example
        // while the layout is not yet built; that failure is swallowed and the focus move is
        // skipped.
        runCatching { playFocus.requestFocus() }
    }

    // The visualizer needs all three: the setting on, no casting and a station present; losing any
    // one hides it and its reserved height.
    val showVisualizer = visualizerEnabled && !isCasting && station != null

    // Keyed on showVisualizer, so each true report is paired with a false one. When casting
    // starts, the old effect's onDispose reports false and the new effect reports nothing; leaving
    // the screen while visible also reports false.
    DisposableEffect(showVisualizer) {
        if (showVisualizer) onVisualizerActive(true)
        onDispose { if (showVisualizer) onVisualizerActive(false) }
    }

    EditorialPlayerBody(
        station = station,
        ui = ui,
        theme = theme,
        isFavorite = isFavorite,
        trackArtworkUri = trackArtworkUri,
        showVisualizer = showVisualizer,
        visualizerFrameFlow = visualizerFrameFlow,
        quickStations = quickStations,
        railFocusRequester = railFocusRequester,
        playFocus = playFocus,
        ambientGate = ambientGate,
        chromeAlpha = chromeAlpha,
        staticAlpha = staticAlpha,
        onOpenAmbient = onOpenAmbient,
        onRetry = onRetry,
        onSkipPrevious = onSkipPrevious,
        onPlayPause = onPlayPause,
        onSkipNext = onSkipNext,
        onToggleFavorite = onToggleFavorite,
        onQuickStationSelect = onQuickStationSelect,
        modifier = modifier,
    )
}

/**
 * The player layout: artwork and info columns, the visualizer bars and the quick-stations row,
 * sized for compact or regular heights. [playFocus] comes from [TvPlayerScreen], which refocuses it.
 */
@Composable
private fun EditorialPlayerBody(
    station: RadioStation?,
    ui: TvPlayerUi,
    theme: StationTheme,
    isFavorite: Boolean,
    trackArtworkUri: String?,
    showVisualizer: Boolean,
    visualizerFrameFlow: StateFlow<VisualizerFrame>,
    quickStations: List<TvQuickStation>,
    railFocusRequester: FocusRequester,
    playFocus: FocusRequester,
    ambientGate: TvSelectPressGate,
    chromeAlpha: Float,
    staticAlpha: Float,
    onOpenAmbient: () -> Unit,
    onRetry: () -> Unit,
    onSkipPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onToggleFavorite: () -> Unit,
    onQuickStationSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // artworkFocus is the play button's up target and carouselEntry the controls' down target;
    // artworkFocused is shared with TvArtworkContent to drive its border and hint icon.
    val artworkFocus = remember { FocusRequester() }
    val carouselEntry = remember { FocusRequester() }
    val artworkFocused = remember { mutableStateOf(false) }

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(theme.page)
    ) {
        // The layout is chosen by height only: a 480dp-tall screen is compact and a 540dp-tall one
        // regular, whatever the width.
        val compactHeight = maxHeight < COMPACT_SCREEN_BELOW
        // With an empty list the carousel is not drawn and every height tied to it below becomes
        // 0dp.
        val showQuickStations = quickStations.isNotEmpty()
        val fixedTopBias = if (compactHeight) PLAYER_CONTENT_TOP_OFFSET_COMPACT else PLAYER_CONTENT_TOP_OFFSET
        // Used as the outer column's bottom padding and subtracted from the height budget.
        val fixedBottomSafe = if (compactHeight) 10.dp else 12.dp
        val verticalReserve = if (compactHeight) PLAYER_CONTENT_VERTICAL_RESERVE_COMPACT else PLAYER_CONTENT_VERTICAL_RESERVE
        val artworkFrameMax = if (compactHeight) ARTWORK_FRAME_COMPACT else ARTWORK_FRAME_MAX
        val primaryButton = if (compactHeight) PRIMARY_BUTTON_SIZE_COMPACT else PRIMARY_BUTTON_SIZE_MAX
        val secondaryButton = if (compactHeight) SECONDARY_BUTTON_SIZE_COMPACT else SECONDARY_BUTTON_SIZE_MAX
        val columnGap = if (compactHeight) CONTENT_GAP_COMPACT else CONTENT_GAP_MAX

        // Info column is shifted left by this amount.
        val infoHorizontalShift = if (compactHeight) 34.dp else 48.dp
        val stationNameLineHeight = if (compactHeight) 34.dp else 38.dp
        val metadataBandHeight = if (compactHeight) 32.dp else 34.dp
        val stationNameMetaGap = if (compactHeight) 7.dp else 8.dp
        val metadataControlGap = if (compactHeight) 21.dp else 28.dp
        // 4dp spacer plus 20dp for the single-line text. It must match the Spacer and Text added
        // when ui.playerSecondaryLine() is non-null below.
        val secondaryErrorLineHeight = if (ui.playerSecondaryLine() != null) 4.dp + 20.dp else 0.dp
        // Room for the control row: the primary button height plus 8dp, since that is the tallest
        // button.
        val controlButtonAllowance = primaryButton + 8.dp
        // Lowest height the info column needs. Regular without a secondary line: 38 + 8 + 34 + 0 +
        // 28 + 92 = 200dp, or 224dp with one. Compact without: 34 + 7 + 32 + 0 + 21 + 86 = 180dp.
        val infoPanelMinHeight =
            stationNameLineHeight + stationNameMetaGap + metadataBandHeight + secondaryErrorLineHeight + metadataControlGap + controlButtonAllowance

        val visualizerMinHeight = if (compactHeight) VISUALIZER_HEIGHT_MIN_COMPACT else VISUALIZER_HEIGHT_MIN
        val visualizerMaxHeight = if (compactHeight) VISUALIZER_HEIGHT_MAX_COMPACT else VISUALIZER_HEIGHT_MAX
        // Starting height for the visualizer before the available space and the min/max bounds are
        // applied.
        val visualizerPreferredHeight = if (compactHeight) 64.dp else 80.dp
        val visualizerHorizontalPadding = if (compactHeight) VISUALIZER_HORIZONTAL_PADDING_COMPACT else VISUALIZER_HORIZONTAL_PADDING
        // The compact card height is fixed at 76dp; the regular one comes from the shared
        // TvQuickCardHeight.
        val quickCardHeight = if (compactHeight) {
            76.dp
        } else {
            TvQuickCardHeight
        }
        val quickTitleHeight = if (compactHeight) 20.dp else 22.dp
        val quickCarouselVerticalPadding = if (compactHeight) 8.dp else 10.dp
        // Matches the carousel's real parts: the title's 8dp bottom padding, the title, one card
        // and the row's vertical content padding above and below. Compact: 8 + 20 + 76 + 8 × 2 =
        // 120dp.
        val quickCarouselBlockHeight =
            if (showQuickStations) 8.dp + quickTitleHeight + quickCardHeight + quickCarouselVerticalPadding * 2 else 0.dp
        // The gaps exist only when their section shows, so a hidden visualizer or carousel costs
        // no height.
        val visibleVisualizerTopGap = if (showVisualizer) {
            if (compactHeight) 7.dp else 8.dp
        } else {
            0.dp
        }
        // The carousel's top gap is 2dp larger when it follows the visualizer than when it follows
        // the top row directly.
        val visibleCarouselTopGap = if (showQuickStations) {
            if (showVisualizer) {
                if (compactHeight) 12.dp else 14.dp
            } else {
                if (compactHeight) 10.dp else 12.dp
            }
        } else {
            0.dp
        }
        // Height left for the top row and visualizer after the fixed parts are taken out. The
        // floor keeps it at or above their minimums, so very short screens overflow rather than
        // squeeze. Compact 480dp with both sections: 480 − 6 − 10 − 8 − 7 − 12 − 120 = 317dp,
        // above the floor of 180 + 60 = 240dp.
        val flexibleTotal = (maxHeight -
                fixedTopBias -
                fixedBottomSafe -
                verticalReserve -
                visibleVisualizerTopGap -
                visibleCarouselTopGap -
                quickCarouselBlockHeight)
            .coerceAtLeast(infoPanelMinHeight + if (showVisualizer) visualizerMinHeight else 0.dp)
        // Takes the preferred height unless the info panel would lose its minimum, then clamps it.
        // From 317dp: min(64, 317 − 180) = 64, within 60–66, so 64dp. At the floor of 240dp:
        // min(64, 60) = 60dp.
        val visualizerBlockHeight = if (showVisualizer) {
            minOf(visualizerPreferredHeight, flexibleTotal - infoPanelMinHeight).coerceIn(
                visualizerMinHeight,
                visualizerMaxHeight,
            )
        } else {
            0.dp
        }
        // The top row gets whatever the visualizer leaves, held between the info minimum and the
        // artwork frame plus controls plus 20dp. Compact example: 317 − 64 = 253dp, within
        // 180–319dp; the regular upper bound is 208 + 92 + 28 + 20 = 348dp.
        val topRowHeight = (flexibleTotal - visualizerBlockHeight).coerceIn(
            infoPanelMinHeight,
            artworkFrameMax + controlButtonAllowance + metadataControlGap + 20.dp,
        )

        // The paddings here are the same values already taken out of flexibleTotal, so the
        // sections below add up to at most maxHeight unless the floors in flexibleTotal were hit.
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = fixedTopBias, bottom = fixedBottomSafe),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fixes the top row's height to the computed value and centres the width-capped hero
            // row in the full width.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(topRowHeight),
                contentAlignment = Alignment.Center,
            ) {
                // widthIn before fillMaxWidth makes the row fill the width but never go past
                // HERO_MAX_WIDTH.
                Row(
                    modifier = Modifier
                        .fillMaxHeight()
                        .widthIn(max = HERO_MAX_WIDTH)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(columnGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // BoxWithConstraints gives TvArtworkContent, as an extension on its scope, the
                    // column's maxWidth and maxHeight for sizing the frame.
                    BoxWithConstraints(
                        modifier = Modifier
                            .weight(ARTWORK_COLUMN_WEIGHT)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        TvArtworkContent(
                            frameMax = artworkFrameMax,
                            artworkFocus = artworkFocus,
                            ambientGate = ambientGate,
                            onOpenAmbient = onOpenAmbient,
                            theme = theme,
                            staticAlpha = staticAlpha,
                            artworkFocused = artworkFocused,
                            playFocus = playFocus,
                            station = station,
                            trackArtworkUri = trackArtworkUri,
                            chromeAlpha = chromeAlpha,
                        )
                    }

                    // offset moves the column only when drawn and not when measured, so the row's
                    // weights and gap are unchanged while the info block appears closer to the
                    // artwork.
                    Column(
                        modifier = Modifier
                            .weight(INFO_COLUMN_WEIGHT)
                            .fillMaxHeight()
                            .widthIn(max = INFO_COLUMN_MAX_WIDTH)
                            .offset(x = -infoHorizontalShift),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // With no station the heading shows a fallback string, and the same text
                        // is used as the accessibility description.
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

                        // Drawn in a box of exactly metadataBandHeight so it matches what
                        // infoPanelMinHeight reserved.
                        MetadataLine(station, ui, theme, metadataBandHeight)

                        // The optional line; its spacer and text heights are already counted in
                        // secondaryErrorLineHeight, so both places must change together.
                        ui.playerSecondaryLine()?.let { errorText ->
                            Spacer(Modifier.height(4.dp))
                            Text(
                                modifier = Modifier.fillMaxWidth(),
                                text = errorText,
                                color = if (!ui.errorMessage.isNullOrBlank() && isErrorStatus(ui.status)) {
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
                        // Remembered per showQuickStations value. When the carousel is absent,
                        // down is left unset, because carouselEntry is not attached and cannot
                        // take focus.
                        val playerQuickStationDown = remember(showQuickStations) {
                            { props: FocusProperties ->
                                if (showQuickStations) {
                                    props.down = carouselEntry
                                }
                            }
                        }

                        // focusGroup treats the buttons as one group, so pressing down from any of
                        // them goes to the carousel entry; chromeAlpha fades the whole control
                        // row, retry included.
                        Box(
                            modifier = Modifier
                                .focusGroup()
                                .focusProperties(playerQuickStationDown)
                                .alpha(chromeAlpha),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(CONTROL_ROW_GAP),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Previous and next are both enabled or disabled by the single
                                // ui.skipEnabled flag.
                                TvControlButton(
                                    icon = Icons.Filled.SkipPrevious,
                                    contentDescription = stringResource(R.string.tv_cd_previous),
                                    accent = theme.accent,
                                    size = secondaryButton,
                                    onClick = onSkipPrevious,
                                    enabled = ui.skipEnabled,
                                )
                                // The icon and label show the action the button will perform:
                                // Pause while ui.playPauseAction is Pause, Play otherwise. It is
                                // the only button given playFocus, so focus resets land here.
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
                                    accent = theme.accent,
                                    size = primaryButton,
                                    onClick = onPlayPause,
                                    primary = true,
                                    modifier = Modifier.focusProperties {
                                        // UP from play/pause goes to the artwork.
                                        up = artworkFocus
                                    },
                                    busy = ui.showBuffering,
                                    focusRequester = playFocus,
                                    iconTint = Color.White,
                                )
                                TvControlButton(
                                    icon = Icons.Filled.SkipNext,
                                    contentDescription = stringResource(R.string.tv_cd_next),
                                    accent = theme.accent,
                                    size = secondaryButton,
                                    onClick = onSkipNext,
                                    enabled = ui.skipEnabled,
                                )
                                // A favourite station gets the second accent colour and the active
                                // tint, and the label switches to remove.
                                TvControlButton(
                                    icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                    contentDescription = if (isFavorite) {
                                        stringResource(R.string.tv_cd_remove_favorite)
                                    } else {
                                        stringResource(R.string.tv_cd_add_favorite)
                                    },
                                    accent = if (isFavorite) theme.accent2 else theme.accent,
                                    size = secondaryButton,
                                    onClick = onToggleFavorite,
                                    enabled = ui.favoriteEnabled,
                                    active = isFavorite,
                                )
                            }
                            // Aligned to the wrapper's right edge and then pushed one button width
                            // plus one gap further right, so it appears after the favourite button
                            // without re-centring the four main buttons.
                            if (ui.showRetry) {
                                TvControlButton(
                                    icon = Icons.Filled.Refresh,
                                    contentDescription = stringResource(R.string.tv_cd_retry),
                                    accent = theme.accent,
                                    size = secondaryButton,
                                    onClick = onRetry,
                                    modifier = Modifier
                                        .align(Alignment.CenterEnd)
                                        .offset(x = secondaryButton + CONTROL_ROW_GAP),
                                )
                            }
                        }
                    }
                }
            }

            // The spacer and block use the same gap and height that were taken from the budget
            // above.
            if (showVisualizer) {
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

            // The row sits under the chromeAlpha fade, like the controls, so it dims with them
            // when idle.
            if (showQuickStations) {
                Spacer(Modifier.height(visibleCarouselTopGap))
                Box(
                    modifier = Modifier.alpha(chromeAlpha),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Focus links: carouselEntry receives down from the controls, up returns to
                    // play, and left goes to the caller's rail.
                    TvPlayerQuickStations(
                        stations = quickStations,
                        cardHeight = quickCardHeight,
                        vPad = quickCarouselVerticalPadding,
                        entry = carouselEntry,
                        upTarget = playFocus,
                        leftTarget = railFocusRequester,
                        onSelect = onQuickStationSelect,
                    )
                }
            }
        }
    }
}

/**
 * Square artwork tile that takes focus, opens ambient mode on select, and shows a focus-dependent
 * border and fullscreen hint. The scope receiver supplies the artwork column's constraints.
 */
@Composable
private fun BoxWithConstraintsScope.TvArtworkContent(
    frameMax: Dp,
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
    // A square frame that fits the column and never exceeds frameMax: a 400dp-wide, 253dp-tall
    // column in compact mode gives min(400, 253, 192) = 192dp.
    val frame: Dp = minOf(maxWidth, maxHeight, frameMax)
    val ambientLabel = stringResource(R.string.tv_ambient_open)
    Box(
        modifier = Modifier
            .size(frame)
            .focusRequester(artworkFocus)
            .onFocusChanged {
                // When focus leaves, the gate is cancelled, so a select key-down armed here cannot
                // open ambient mode when the key-up arrives elsewhere.
                artworkFocused.value = it.isFocused
                if (!it.isFocused) ambientGate.cancel()
            }
            .focusProperties { down = playFocus }
            .onPreviewKeyEvent { event -> ambientGate.handle(event, onOpenAmbient) }
            .focusable()
            .drawBehind {
                // Drawn before the clip in the chain, so the glow is not cut to the artwork shape.
                // Its radius is 70% of the smaller side: a 192dp frame gives about 134dp, more
                // than the frame's 96dp half-width.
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
        // The artwork is shrunk by ARTWORK_INSET_TOTAL (23dp) so it fits inside the border and
        // padding; a 300dp frame gives a 277dp image.
        TvStationArtwork(
            station = station,
            size = frame - ARTWORK_INSET_TOTAL,
            contentDescriptionName = station?.name ?: stringResource(R.string.app_name),
            accent = theme.accent,
            trackArtworkUri = trackArtworkUri,
        )
        // Decorative hint (no description): brighter and larger while focused, and multiplied by
        // chromeAlpha so it fades with the rest of the chrome.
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

/**
 * Select keys on the artwork: a fresh key-down arms the gate and the key-up opens ambient mode
 * ([onSelect]) when armed; both are consumed. Other keys pass on.
 */
private fun TvSelectPressGate.handle(event: KeyEvent, onSelect: () -> Unit): Boolean {
    // Non-select keys return false, so D-pad navigation and other handlers still receive them.
    if (event.key !in SelectKeys) return false
    when (event.type) {
        // The platform key event's repeat count goes to the gate together with the key-down.
        KeyEventType.KeyDown -> onDown(event.nativeKeyEvent.repeatCount)
        // onUp returns true only when a key-down armed the gate, so a key-up alone, such as one
        // whose down reached another element, does nothing.
        KeyEventType.KeyUp -> if (onUp()) onSelect()
        else -> return false
    }
    // Select key-downs and key-ups are both consumed, so the focus system does not also act on
    // them.
    return true
}

/**
 * Station context as quiet chips, taken from the station subtitle, followed by a status chip.
 * Whatever we don't know is simply absent.
 */
@Composable
private fun MetadataLine(station: RadioStation?, ui: TvPlayerUi, theme: StationTheme, height: Dp) {
    // The subtitle is split on the " · " separator, then trimmed, with empty parts dropped: "Jazz
    // · Paris" becomes two chips. A null station gives an empty list, leaving only the status
    // chip.
    val tags = station?.let { stationSubtitle(it) }?.split(" · ")?.map { it.trim() }?.filter { it.isNotEmpty() }
        .orEmpty()
    // Fixed height keeps the band the same size as the height reserved for it, whether or not
    // there are tags.
    Box(Modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tag chip is capped at 150dp wide, so a long tag cannot push the status chip far
        // out.
        tags.forEach { tag -> TvChip(tag, accent = theme.accent, maxWidth = 150.dp) }
        // The status shows as a dot chip that pulses while playing; errors use a short label
        // in the error colour.
        val error = isErrorStatus(ui.status)
        // Both error statuses share one short label here; statusText's separate error strings are
        // not used in this chip.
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
    // An error message is returned only for error statuses and only when it has text; otherwise
    // the track line is used.
    if (isErrorStatus(status) && !errorMessage.isNullOrBlank()) return errorMessage
    // Null parts are dropped before joining: artist "A" with title "B" gives "A — B", artist only
    // gives "A", and neither gives an empty string, which ifBlank turns into null.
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
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and shows
    // the StateFlow's latest value when it resumes.
    val frame by flow.collectAsStateWithLifecycle()
    AudioVisualizerBars(
        frame = frame,
        buffering = buffering,
        theme = theme,
        height = height,
        modifier = Modifier.fillMaxWidth(),
    )
}

// ─── Spacing constants ───────────────────────────────────────────────────────
/** Outer horizontal content edge pad (applied to the header block). */
private val ContentEdgePad = 0.dp

/* ─── Quick stations ──────────────────────────────────────────────────────── */

@Composable
private fun TvPlayerQuickStations(
    stations: List<TvQuickStation>,
    cardHeight: Dp,
    vPad: Dp,
    entry: FocusRequester,
    upTarget: FocusRequester,
    leftTarget: FocusRequester,
    onSelect: (String) -> Unit
) {
    // Fallback target for focusRestorer: with no saved child, entering the row focuses the first
    // station's card.
    val first = remember { FocusRequester() }
    // Null for an empty list, so then no card receives the first requester.
    val focusId = stations.firstOrNull()?.station?.id
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.tv_quick_stations),
            modifier = Modifier.padding(start = ContentEdgePad, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        // The row is one focus group reachable through entry. focusRestorer brings focus back to
        // the card last focused in the row, falling back to first, and up and left go to the given
        // targets.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .focusGroup()
                .focusRequester(entry)
                .focusRestorer(first)
                .focusProperties {
                    up = upTarget
                    left = leftTarget
                },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = vPad),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // LazyRow keys must be unique, so each station id may appear only once; the keys also
            // keep item state attached to the same station when the list reorders.
            items(items = stations, key = { it.station.id }) { s ->
                // The first station's card carries the requester the row restores focus to
                val fr = if (focusId != null && s.station.id == focusId) first else remember { FocusRequester() }
                // Each card reports only its station id; the caller decides what selecting it
                // does.
                TvQuickStationCard(
                    modifier = Modifier.focusRequester(fr),
                    station = s.station,
                    presetDigit = s.presetDigit,
                    cardHeight = cardHeight,
                    onSelect = { onSelect(s.station.id) }
                )
            }
        }
    }
}

// Circular control button; the primary variant gets a shadow and a gradient fill.
@Composable
fun TvControlButton(
    icon: ImageVector,
    contentDescription: String,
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
    iconTint: Color? = null,
) {
    // Modifier order sets the order of effects: the shadow comes before tvSelectable, and the fill
    // or panel after it, so its background sits inside the selectable area.
    Box(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .size(size)
            .then(if (primary) Modifier.shadow(18.dp, CircleShape, ambientColor = accent, spotColor = accent) else Modifier)
            .tvSelectable(
                accent = focusOutline,
                enabled = enabled,
                shape = CircleShape,
                onClick = onClick,
            )
            .then(
                when {
                    // Primary fill: a vertical gradient from the accent to 82% of its alpha, with
                    // a thin dark outline.
                    primary -> Modifier
                            .border(1.5.dp, Color.Black.copy(alpha = 0.32f), CircleShape)
                            .background(Brush.verticalGradient(listOf(accent, accent.copy(alpha = 0.82f))), CircleShape)
                    // Active buttons get a light accent tint instead of the neutral panel.
                    active -> Modifier.background(accent.copy(alpha = 0.22f), CircleShape)
                    else -> Modifier.tvPanel(shape = CircleShape)
                },
            )
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // While busy the icon is replaced by a spinner at 42% of the size (about 35dp on an 84dp
        // button); the icon uses 48% (about 40dp).
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(size * 0.42f),
                color = if (primary) Color.Black else accent,
                strokeWidth = 3.dp,
            )
        } else {
            // An explicit iconTint wins; otherwise primary gets black, active the accent, and
            // others onSurface, dimmed to 40% alpha when disabled.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.48f),
                tint = iconTint ?: when {
                    primary -> Color.Black
                    active -> accent
                    else -> MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.4f)
                },
            )
        }
    }
}

/**
 * Maps each player status to its string. As an expression the when must cover every Status value,
 * so a new status needs a string here before the code compiles.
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
