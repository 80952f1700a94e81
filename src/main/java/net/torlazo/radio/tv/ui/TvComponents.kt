/*
 * Provides the reusable Compose pieces for the TV browse screens: station artwork, fixed-size
 * station and quick cards, browse tiles, a horizontally scrolling station row, an empty state,
 * chips and section headers. Each card works out its colours from StationThemeResolver, then
 * passes them to the shared tvSelectable and tvPanel modifiers, which give every focusable surface
 * the same focus and border look. Card sizes are fixed constants, so a row or grid of cards keeps
 * one height whatever text each card holds. TvStationCardRow wraps TvStationCard in a LazyRow that
 * is a focus group with a restorer. Its vertical padding comes from tvFocusSafe, so a focused
 * card's shadow and outline are not clipped.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvBrowseTile
import net.torlazo.radio.tv.TvDestination
import net.torlazo.radio.tv.TvFocusMath
import net.torlazo.radio.ui.components.resolveStationArtworkModel
import net.torlazo.radio.ui.theme.RadioBorder
import net.torlazo.radio.ui.theme.RadioGlass
import net.torlazo.radio.ui.theme.StationThemeResolver

// ── Station artwork ─────────────────────────────────────────────────────────

@Composable
fun TvStationArtwork(
    station: RadioStation?,
    size: Dp,
    contentDescriptionName: String,
    accent: Color,
    modifier: Modifier = Modifier,
    trackArtworkUri: String? = null,
) {
    // A non-blank track artwork URI takes priority; a null or blank one falls through to the
    // station's own artwork model. The result is recomputed only when one of the four keys
    // changes, so a change to any other station field reuses the earlier model.
    val model = remember(station?.id, station?.logoUrl, station?.posterUrl, trackArtworkUri) {
        trackArtworkUri?.takeIf { it.isNotBlank() } ?: resolveStationArtworkModel(station, null)
    }
    // The clip, tinted backdrop and accent border all use the same artwork shape, so the image and
    // its frame line up. The inner image is inset by 7% of the size: a 112dp tile leaves about
    // 7.84dp on each side.
    Box(
        modifier = modifier
            .size(size)
            .clip(TvShapes.artwork)
            .background(Color.Black.copy(alpha = 0.30f), TvShapes.artwork)
            .border(1.dp, accent.copy(alpha = 0.30f), TvShapes.artwork),
        contentAlignment = Alignment.Center,
    ) {
        // Subcompose so the loading and error states show the app logo instead.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(model).build(),
            contentDescription = stringResource(R.string.cd_station_logo, contentDescriptionName),
            modifier = Modifier
                .fillMaxSize()
                .padding(size * 0.07f),
            loading = { TvArtworkFallback(size) },
            error = { TvArtworkFallback(size) },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Shows the bundled app logo while the remote image loads or after it fails. It is inset by 8% of
 * the tile size. It carries no content description because the surrounding SubcomposeAsyncImage
 * already supplies one.
 */
@Composable
private fun TvArtworkFallback(size: Dp) {
    Image(
        painter = painterResource(R.drawable.radioplayer_logo_192),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .padding(size * 0.08f),
        contentScale = ContentScale.Fit,
    )
}

// ── Station card (TV browse) — single stable height ─────────────────────────

private val CardArtSize = 112.dp
/**
 * These slot heights add up to TvStationCardHeight: 12 + 112 + 8 + 24 + 22 + 12 = 190dp. Changing
 * any of them changes the height of every station card.
 */
private val CardTitleSlot = 24.dp
private val CardSubtitleSlot = 22.dp
private val CardVPadding = 12.dp
private val CardTopSpacer = 8.dp

/**
 * TvStationCard itself sets only its height, so this width takes effect only where a caller
 * applies it.
 */
val TvStationCardWidth = 152.dp

/**
 * Every [TvStationCard] is exactly this tall. Fixed slots are reserved for the
 * single-line title and the (optional) subtitle so every card renders at the
 * same height whether or not it has a subtitle.
 */
val TvStationCardHeight = CardVPadding + CardArtSize + CardTopSpacer + CardTitleSlot + CardSubtitleSlot + CardVPadding

/**
 * Station card for browse rows. It shows artwork with a playing badge when current, a one-line
 * title and an optional subtitle, all tinted from the station's theme. Its height is pinned to
 * TvStationCardHeight, so cards with and without subtitles line up in a row.
 */
@Composable
fun TvStationCard(
    station: RadioStation,
    isCurrent: Boolean,
    isPlaying: Boolean,
    subtitle: String?,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
) {
    // Derive colours from this station's own theme.
    val theme = remember(station.id, station.name, station.theme) {
        // The resolved theme is cached on id, name and theme, the same three inputs the resolver
        // takes, so recomposition does not resolve it again.
        StationThemeResolver.resolve(station.id, station.name, station.theme)
    }
    // The spoken label joins name, subtitle and state. For example, "Jazz FM", "Live", current and
    // playing give "Jazz FM, Live, now playing". Current but paused ends with ", selected"
    // instead. A blank subtitle is left out together with its comma.
    val cd = buildString {
        append(station.name)
        if (!subtitle.isNullOrBlank()) append(", ").append(subtitle)
        if (isCurrent) append(if (isPlaying) ", now playing" else ", selected")
    }
    // In this chain the optional focusRequester comes before tvSelectable, and tvPanel comes
    // before the padding, so the panel fill and border cover the full card. The accent border
    // appears only on the current station; other cards pass Unspecified and get the neutral
    // border.
    Column(
        verticalArrangement = Arrangement.Top, // keep title/artwork pinned; avoid vertical redistributions.
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .height(TvStationCardHeight)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .tvSelectable(accent = theme.accent, selected = isCurrent, shape = TvShapes.card, onClick = onSelect)
            .tvPanel(TvShapes.card, if (isCurrent) theme.accent else Color.Unspecified)
            .padding(CardVPadding)
            .semantics(mergeDescendants = false) { contentDescription = cd },
    ) {
        // TopEnd alignment places the playing badge over the artwork's top-right corner without
        // taking extra layout space.
        Box(contentAlignment = Alignment.TopEnd) {
            TvStationArtwork(station, CardArtSize, station.name, theme.accent)
            if (isCurrent) {
                Box(
                    modifier = Modifier
                        .padding(4.dp)
                        .size(26.dp)
                        .background(theme.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.GraphicEq,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.Black,
                    )
                }
            }
        }
        // The spacer and the two fixed slots below it are the reason the card height is constant.
        // Text can ellipsize, but it never wraps onto another line.
        Spacer(Modifier.height(CardTopSpacer))
        // Fixed title slot: never shifts, single line, themed text colour.
        Box(modifier = Modifier.height(CardTitleSlot), contentAlignment = Alignment.CenterStart) {
            Text(
                text = station.name,
                color = theme.textMain,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Fixed subtitle slot.
        Box(modifier = Modifier.height(CardSubtitleSlot), contentAlignment = Alignment.CenterStart) {
            // When there is no subtitle the Box still keeps its 22dp, so the card height does not
            // shrink.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = if (isCurrent) theme.accent else theme.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ── Browse tile ─────────────────────────────────────────────────────────────

@Composable
fun TvBrowseTileCard(
    tile: TvBrowseTile,
    countLabel: String,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Derive the tile's accent from its own id so tiles are visually distinct.
    val accent = remember(tile.id) {
        // String.hashCode can be negative, and Kotlin's % keeps the sign of the dividend. Adding
        // the size and taking % again keeps the index between 0 and size − 1. For example, a hash
        // of −7 with 5 palettes gives −7 % 5 = −2, then (−2 + 5) % 5 = 3. The same tile id always
        // maps to the same palette.
        StationThemeResolver.fromSpec(
            StationThemeResolver.FALLBACK_PALETTES[
                ((tile.id.hashCode() % StationThemeResolver.FALLBACK_PALETTES.size)
                    + StationThemeResolver.FALLBACK_PALETTES.size) % StationThemeResolver.FALLBACK_PALETTES.size,
            ],
            0,
        ).accent
    }
    // Tiles have a fixed 178dp width but no fixed height. A label that wraps to two lines makes
    // that tile taller.
    Column(
        modifier = modifier
            .width(178.dp)
            .tvSelectable(accent = accent, shape = TvShapes.card, onClick = onSelect)
            .tvPanel(TvShapes.card, accent)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(TvShapes.pill)
                .background(accent.copy(alpha = 0.22f))
                .border(1.dp, accent.copy(alpha = 0.50f), TvShapes.pill),
            contentAlignment = Alignment.Center,
        ) {
            // The badge letter is the label's first non-space character in upper case: "  jazz"
            // shows "J". A blank label gives an empty badge.
            Text(
                tile.label.trim().take(1).uppercase(),
                color = accent,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            tile.label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The chip shows the count text the caller passes in, tinted with the tile's accent.
        TvChip(countLabel, accent)
    }
}

// ── Station row (LazyRow) — focus-group + restore, every card equal height ───

@Composable
fun TvStationCardRow(
    title: String,
    stations: List<RadioStation>,
    currentStationId: String?,
    isPlaying: Boolean,
    subtitleFor: (RadioStation) -> String?,
    onStationSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = MaterialTheme.colorScheme.primary,
    firstCell: FocusRequester? = null,
) {
    // The scroll state is remembered here, so it is kept across recompositions but is not visible
    // to callers.
    val listState = rememberLazyListState()
    // Only the first station's card gets this requester. focusRestorer falls back to it when focus
    // enters the row and there is no previously focused child to restore. A caller's [firstCell]
    // takes its place, so the caller can focus the row from outside.
    val ownFirstItem = remember { FocusRequester() }
    // The requester is the caller's firstCell when one is given, otherwise a local one. Either way
    // it is attached only to the first station's card.
    val firstItem = firstCell ?: ownFirstItem
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier.fillMaxWidth(),
    ) {
        TvSectionHeader(title, accent, modifier = Modifier.padding(start = 2.dp))
        // The vertical content padding is tvFocusSafe, which leaves room for the focused card's
        // elevation and outline. The horizontal 14dp does the same at the row ends. focusGroup and
        // focusRestorer make D-pad entry return to the last focused card, or to the first card the
        // first time.
        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = tvFocusSafe),
            modifier = Modifier
                .fillMaxWidth()
                .focusGroup()
                .focusRestorer(firstItem),
        ) {
            // Items are keyed by station id, so ids must be unique within the list. Keying also
            // keeps each card's remembered theme and artwork tied to its station when the list
            // reorders. An empty list renders no cards, and firstItem is then attached to nothing.
            items(stations, key = { it.id }) { station ->
                TvStationCard(
                    station = station,
                    isCurrent = station.id == currentStationId,
                    isPlaying = isPlaying,
                    subtitle = subtitleFor(station),
                    onSelect = { onStationSelect(station.id) },
                    focusRequester = if (station == stations.firstOrNull()) firstItem else null,
                )
            }
        }
    }
}

// ── Empty state ─────────────────────────────────────────────────────────────

@Composable
fun TvEmptyState(
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Centred placeholder with a radio icon in a faint circular gradient, a message, and an
    // optional focusable action.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(76.dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.08f), Color.White.copy(alpha = 0.02f)),
                    ),
                )
                .border(1.dp, Color.White.copy(alpha = 0.10f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Radio,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleLarge)
        // The action is drawn only when both the label and the callback are given. If either is
        // missing the state shows just the icon and message.
        if (actionLabel != null && onAction != null) {
            val accent = MaterialTheme.colorScheme.primary
            Text(
                actionLabel,
                color = accent,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .tvSelectable(accent = accent, shape = TvShapes.pill, onClick = onAction)
                    .tvPanel(TvShapes.pill, accent)
                    .padding(horizontal = 22.dp, vertical = 12.dp)
                    .semantics(mergeDescendants = false) { contentDescription = actionLabel },
            )
        }
    }
}

// ── Quick card ──────────────────────────────────────────────────────────────

/**
 * Landscape card with a single-line title, so a row of quick-access cards
 * keeps a consistent size.
 *
 * [presetDigit] renders a small numeric badge in the top-left corner of the
 * card and is included in the card's content description.
 */
val TvQuickCardWidth = 164.dp
/**
 * Quick-card dimensions. Callers can override width, height and logo size per call through
 * TvQuickStationCard's parameters.
 */
val TvQuickCardHeight = 84.dp
private val QuickCardLogo = 40.dp

@Composable
fun TvQuickStationCard(
    station: RadioStation,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    presetDigit: Int? = null,
    cardWidth: Dp = TvQuickCardWidth,
    cardHeight: Dp = TvQuickCardHeight,
    logoSize: Dp = QuickCardLogo,
    focusRequester: FocusRequester? = null,
) {
    // Themed colours from the station's own theme.
    val theme = remember(station.id, station.name, station.theme) {
        StationThemeResolver.resolve(station.id, station.name, station.theme)
    }
    // With a preset the spoken label comes from the tv_preset_card_cd string, built from the digit
    // and the station name. Otherwise it is just the name. This is why the badge below needs no
    // label of its own.
    val withPreset = presetDigit != null
    val cd = if (withPreset) {
        presetDigit?.let { stringResource(R.string.tv_preset_card_cd, it, station.name) } ?: station.name
    } else {
        station.name
    }
    // The outer Box owns the fixed size and lets the badge overlap the card. The Row fills it and
    // carries focus, selection, panel and semantics. The panel here always uses the neutral border
    // because no accent is passed to tvPanel.
    Box(modifier = modifier.width(cardWidth).height(cardHeight), contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .tvSelectable(accent = theme.accent, shape = TvShapes.card, onClick = onSelect)
                .tvPanel(TvShapes.card)
                .padding(start = 10.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
                .semantics(mergeDescendants = false) { contentDescription = cd },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TvStationArtwork(station, logoSize, station.name, theme.accent)
            Text(
                text = station.name,
                modifier = Modifier.weight(1f),
                color = theme.textMain,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium, lineHeight = 18.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The badge is a sibling drawn after the Row, so it appears on top of the card's top-left
        // corner, 3dp in from the edges. It sits outside the selectable Row's modifier chain.
        if (presetDigit != null) {
            // Preset badge in the top-left corner, in the station's accent colour.
            // The number is already part of the card's content description.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 3.dp, top = 3.dp)
                    .size(18.dp)
                    .clip(TvShapes.pill)
                    .background(theme.accent)
                    .semantics(mergeDescendants = false) {},
                contentAlignment = Alignment.Center,
            ) {
                // The digit uses the theme's page colour so it contrasts with the accent-filled
                // badge.
                Text(
                    text = presetDigit.toString(),
                    color = theme.page,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

// ── Panel, chip, section header ─────────────────────────────────────────────

/**
 * Padding for lists and rows so the focused item's shadow (18dp) and outline (4dp) are not
 * clipped at the list edge.
 */
val tvFocusSafe: Dp = (TvFocusMath.FOCUSED_ELEVATION_DP + TvFocusMath.FOCUSED_OUTLINE_WIDTH_DP).dp

/**
 * Translucent panel fill with a thin border in [shape]; the border takes [accent] when one is
 * given, else the neutral glass border.
 */
fun Modifier.tvPanel(shape: Shape, accent: Color = Color.Unspecified): Modifier =
    this
        .background(RadioGlass, shape)
        .border(1.dp, if (accent.isSpecified) accent.copy(alpha = 0.50f) else RadioBorder, shape)

/**
 * Pill label in [accent]. [maxWidth] caps it (the text ellipsizes); [dotOnly] drops the tinted
 * fill and shows a dot before the text instead, which fades in and out while [pulsing].
 */
@Composable
fun TvChip(
    text: String,
    accent: Color,
    maxWidth: Dp? = null,
    pulsing: Boolean = false,
    dotOnly: Boolean = false,
) {
    // The infinite transition runs even when pulsing is false or dotOnly is off. Its value is read
    // only for a pulsing dot. Alpha goes from 1 to 0.35 over 900ms and then reverses, so one full
    // fade out and back takes 1.8s.
    val pulse = rememberInfiniteTransition(label = "tvChipPulse")
    val pulseAlpha = pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "tvChipDotAlpha",
    )
    // widthIn runs before clip and padding, so maxWidth caps the whole pill, padding included, and
    // long text ellipsizes inside it. In dotOnly mode the tinted fill and border are left off, and
    // only the dot carries the accent.
    Row(
        modifier = Modifier
            .then(if (maxWidth != null) Modifier.widthIn(max = maxWidth) else Modifier)
            .clip(TvShapes.pill)
            .then(
                if (dotOnly) Modifier
                else Modifier
                    .background(accent.copy(alpha = 0.16f), TvShapes.pill)
                    .border(1.dp, accent.copy(alpha = 0.40f), TvShapes.pill),
            )
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot sits before the text and, when not pulsing, is drawn at full opacity.
        if (dotOnly) {
            Box(
                Modifier
                    .size(10.dp)
                    .alpha(if (pulsing) pulseAlpha.value else 1f)
                    .background(accent, CircleShape),
            )
        }
        // In dotOnly mode the text uses the neutral onSurface colour, because the dot already
        // shows the accent. Otherwise the text itself is accent-tinted.
        Text(
            text,
            color = if (dotOnly) MaterialTheme.colorScheme.onSurface else accent,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Section title with a short accent bar before it. */
@Composable
fun TvSectionHeader(
    text: String,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, then 6dp of vertical padding, so extra padding from
    // a caller adds to it.
    Row(
        modifier = modifier.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The accent bar is 6dp wide and 28dp tall with pill corners, centred vertically against
        // the headline text.
        Box(
            Modifier
                .width(6.dp)
                .height(28.dp)
                .background(accent, TvShapes.pill),
        )
        // The header is a single line that ellipsizes, so a long title cannot push down the row
        // beneath it.
        Text(
            text,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A browse tile in a row: its station count as the chip label, and selecting it opens the tile's
 * destination. [landingFocus] marks the tile focus returns to when the row is re-entered.
 */
@Composable
fun TvBrowseTileItem(
    tile: TvBrowseTile,
    onSelect: (TvDestination) -> Unit,
    landingFocus: FocusRequester?,
    modifier: Modifier = Modifier,
) {
    // The count label comes from the tv_station_count string, filled with the tile's station
    // count. The landing requester is appended to the caller's modifier, which TvBrowseTileCard
    // places at the front of its own chain. Selecting the tile passes its destination to onSelect.
    TvBrowseTileCard(
        tile = tile,
        countLabel = stringResource(R.string.tv_station_count, tile.stationCount),
        onSelect = { onSelect(tile.destination) },
        modifier = modifier.then(if (landingFocus != null) Modifier.focusRequester(landingFocus) else Modifier),
    )
}
