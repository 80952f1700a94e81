package net.torlazo.radio.tv.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvDisplayIdleState
import net.torlazo.radio.tv.TvDisplaySafetyPolicy
import net.torlazo.radio.tv.TvPlayerUi
import net.torlazo.radio.tv.TvQuickStation
import net.torlazo.radio.tv.TvSelectPressGate
import net.torlazo.radio.ui.theme.StationThemeResolver
import net.torlazo.radio.visualizer.VisualizerFrame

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
    val chromeAlpha = TvDisplaySafetyPolicy.chromeAlpha(displayIdleState)
    val staticAlpha = TvDisplaySafetyPolicy.staticContentAlpha(displayIdleState)
    // Recomputed only when id, name or theme change. A null station resolves with all-null inputs.
    val theme = remember(station?.id, station?.name, station?.theme) {
        StationThemeResolver.resolve(
            station?.id,
            station?.name,
            station?.theme,
        )
    }
    val playFocus = remember { FocusRequester() }
    val artworkFocus = remember { FocusRequester() }
    val carouselEntry = remember { FocusRequester() }
    var artworkFocused by remember { mutableStateOf(false) }
    // Remembered so the press state survives recomposition between the select-down and key-up
    // events.
    val ambientGate = remember { TvSelectPressGate() }

    // Move focus back to the play button whenever the focus tick changes.
    LaunchedEffect(focusTick) {
        // requestFocus throws if the requester is not yet attached to a focused node. runCatching
        // keeps the first composition (focusTick 0) and early ticks from crashing.
        runCatching { playFocus.requestFocus() }
    }

    val showVisualizer = visualizerEnabled && !isCasting && station != null

    // Keyed on showVisualizer, so each true report is paired with a false one, sent when the flag
    // turns off or the screen leaves composition. False is never reported without an earlier true.
    DisposableEffect(showVisualizer) {
        if (showVisualizer) onVisualizerActive(true)
        onDispose { if (showVisualizer) onVisualizerActive(false) }
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // While the visualizer shows, this body is drawn at a reduced alpha beneath the rail and
        // carousel.
        EditorialPlayerBody(
            artworkFocusRequester = artworkFocus,
            ambientModeEnabled = showVisualizer,
            chromeAlpha = chromeAlpha,
            isArtworkFocused = { artworkFocused },
            onArtworkFocusChange = { artworkFocused = it },
            onArtworkSelected = {
                if (ambientGate.tryDown()) {
                    onOpenAmbient()
                }
            },
            onArtworkKeyUp = { event -> ambientGate.tryUp(event) },
            theme = theme,
            asset = TvStationArtAsset(
                stationId = station?.id,
                stationName = station?.name,
                streamUrl = station?.streamUrl,
                theme = station?.theme,
                palette = station
                    ?.let { net.torlazo.radio.ui.theme.StationIntensity.forStation(it.id, it.tags) },
                // Prefer the station's own artwork; fall back to the current track artwork.
                preferredArtUri = station?.bestArtworkUrl ?: trackArtworkUri.orEmpty(),
            ),
            staticAlpha = staticAlpha,
            playerUi = ui,
            favorite = isFavorite,
            playFocusRequester = playFocus,
            onRetry = onRetry,
            onSkipPrevious = onSkipPrevious,
            onPlayPause = onPlayPause,
            onSkipNext = onSkipNext,
            onToggleFavorite = onToggleFavorite,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = if (showVisualizer) EDITORIAL_PLAYFUL_CAROUSEL_ALPHA else 1f },
        )

        // Drawn after the editorial body, so it sits on top. The strip fade is dropped while the
        // visualizer is active.
        PlayerRailBody(
            stations = quickStations,
            currentStationId = ui.currentStation?.id,
            applyStripFade = !showVisualizer,
            chromeAlpha = chromeAlpha,
            railFocusRequester = railFocusRequester,
            onPlayStation = onQuickStationSelect,
            onBrowse = onRetry,
            // Hand focus to the browse carousel only while it is shown.
            onFocusCarousel = carouselEntry.takeIf { showVisualizer },
            modifier = Modifier
                .fillMaxSize()
                .alpha(chromeAlpha),

        )

        // The browse carousel is shown only together with the visualizer.
        if (showVisualizer) {
            // Focus leaving the carousel toward the rail goes to the play button, not to the
            // rail's own requester.
            TvBrowseCarousel(
                stations = quickStations,
                currentStationId = ui.currentStation?.id,
                entryFocusRequester = carouselEntry,
                railFocusRequester = playFocus,
                parentFocusRequester = railFocusRequester,
                rightSafeInset = minOf(maxWidth * 0.55f, EDITORIAL_BROWSE_CAROUSEL_WIDTH),
                chromeAlpha = chromeAlpha,
                onPlayStation = { station ->
                    onQuickStationSelect(station.id)
                },
                onBrowse = onRetry,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
