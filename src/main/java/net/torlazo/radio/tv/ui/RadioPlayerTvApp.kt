/*
 * Builds the whole TV interface from one view model: its state flows are collected at the top, and
 * navigation, display idle state, the preset toast, the pending replace dialog and the long-press
 * timer live in holders remembered by the shell. Every key passes first through the preset key
 * handler, which is attached as a preview handler on the root box and is given those holders
 * directly. The content pane swaps screens on the current destination. Keyed effects handle first
 * focus, idle dimming, ambient auto-start, deep links and toast timeouts. The rail, toast and
 * replace dialog composables below draw from the same holders.
 */
package net.torlazo.radio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import net.torlazo.radio.R
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvAmbient
import net.torlazo.radio.tv.TvAmbientAutoStart
import net.torlazo.radio.tv.TvCatalog
import net.torlazo.radio.tv.TvDestination
import net.torlazo.radio.tv.TvDisplayIdleState
import net.torlazo.radio.tv.TvDisplaySafetyPolicy
import net.torlazo.radio.tv.TvHomeRows
import net.torlazo.radio.tv.TvLongPressTracker
import net.torlazo.radio.tv.TvNavState
import net.torlazo.radio.tv.TvNumberPresets
import net.torlazo.radio.tv.TvPlayerUi
import net.torlazo.radio.tv.TvQuickPlayerBarVisibility
import net.torlazo.radio.tv.TvQuickStations
import net.torlazo.radio.ui.RadioPlayerViewModel

/** The toast slot when no message is showing. */
private val NoPresetMessage = PresetMessage(0, emptyList())

/** How long a preset toast stays on screen. */
private const val PRESET_TOAST_MS = 2500L

/**
 * The TV app: a navigation rail over [TvDestination.RAIL_DESTINATIONS] beside the screen that
 * [TvNavState] has on top, the quick player bar where [TvQuickPlayerBarVisibility] allows it,
 * number-preset keys on every screen (with their toasts and the replace dialog), display dimming
 * after idle time ([TvDisplaySafetyPolicy]) and ambient auto-start. Back closes a screen, then
 * returns Home, then calls [onExit].
 */
@Composable
fun RadioPlayerTvApp(
    viewModel: RadioPlayerViewModel,
    versionName: String,
    onCycleLanguage: () -> Unit,
    onExit: () -> Unit,
) {
    // Kept as State objects rather than delegated values, because the key handler receives the
    // State itself and reads it when a key arrives; `s` is the snapshot this composition draws
    // from.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val numberPresets = viewModel.numberPresets.collectAsStateWithLifecycle()
    // The delegated flows here are read only while composing, so plain values are enough.
    val homeSections by viewModel.homeSections.collectAsStateWithLifecycle()
    val ambientSeconds by viewModel.ambientAutoStartSeconds.collectAsStateWithLifecycle()
    val deepLink by viewModel.tvHomeDeepLink.collectAsStateWithLifecycle()
    val s = state.value

    // These holders are owned by the shell and survive recomposition. The key handler and the
    // effects below write to the same instances, so their changes recompose the shell.
    val nav = remember { mutableStateOf(TvNavState()) }
    val displayIdleState = remember { mutableStateOf(TvDisplayIdleState.ACTIVE) }
    val interactionEpoch = remember { mutableIntStateOf(0) }
    val presetToast = remember { mutableStateOf(NoPresetMessage) }
    val replaceDialog = remember { mutableStateOf<PendingPresetReplace?>(null) }
    val longJob = remember { mutableStateOf<Job?>(null) }
    // The tracker is created once with the preset long-press threshold, so press timing carries
    // over between recompositions.
    val pressTracker = remember { TvLongPressTracker(TvNumberPresets.LONG_PRESS_MS) }
    val scope = rememberCoroutineScope()
    val railFocus = remember { FocusRequester() }
    val homeFocus = remember { FocusRequester() }
    val gridFocus = remember { FocusRequester() }
    // Rebuilt only when the station list instance changes. With associateBy, a duplicate id keeps
    // the last station that has it.
    val stationsById = remember(s.allStations) { s.allStations.associateBy { it.id } }
    val current = nav.value.current
    // When this is true, the rail is hidden, the content pane loses its padding and dimming, and
    // ambient auto-start is turned off.
    val ambient = current == TvDestination.AmbientVisualizer

    // Bound references to the view model; two instances over one view model compare equal, so
    // the screens see the same callback on every recomposition.
    val playPause = remember(viewModel) { PlayPauseRef(viewModel) }
    val skipPrevious = remember(viewModel) { SkipPreviousRef(viewModel) }
    val skipNext = remember(viewModel) { SkipNextRef(viewModel) }
    val retry = remember(viewModel) { RetryPlaybackRef(viewModel) }
    val visualizerActive = remember(viewModel) { VisualizerActiveRef(viewModel) }
    val removePreset = remember(viewModel) { RemoveNumberPresetRef(viewModel) }
    val clearTracks = remember(viewModel) { ClearRecentlyPlayedTracksRef(viewModel) }
    val completeOnboarding = remember(viewModel) { CompleteStationCountryOnboardingRef(viewModel) }
    // The lambda is remembered per view model so that screens receive the same instance.
    // toggleFavorite below is rebuilt on every composition because it captures the current `s`.
    val playStation: (String) -> Unit = remember(viewModel) { { id -> viewModel.onStationClick(id) } }
    val toggleFavorite: () -> Unit = { s.selectedStation?.let { viewModel.onToggleFavorite(it.id) } }
    // Root destinations go through selectRoot and every other destination is pushed. For example,
    // opening NumberPresets from Settings pushes it above Settings, so Back returns to Settings.
    fun open(destination: TvDestination) {
        // The new state replaces the old one in the holder, and that write is what recomposes the
        // shell.
        nav.value = if (destination is TvDestination.Root) nav.value.selectRoot(destination) else nav.value.push(destination)
    }

    // A pending long-press timer is cancelled when the shell leaves composition.
    DisposableEffect(longJob) { RadioPlayerTvLongJobDisposable(longJob) }

    // Every key-down bumps the epoch: the display comes back to full brightness and dims again
    // after the idle delays.
    LaunchedEffect(interactionEpoch.intValue) {
        // Setting ACTIVE before the timer starts means the display is at full brightness as soon
        // as a key is pressed, before any timer step runs.
        displayIdleState.value = TvDisplayIdleState.ACTIVE
        displayIdleTimer(displayIdleState)
    }

    // The lifecycle state is collected as Compose state, so going to the background changes
    // isForeground and restarts the ambient effect below.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val lifecycleState by lifecycle.currentStateFlow.collectAsState()
    // The stored seconds are converted to an option that is used twice: once for eligibility and
    // once as the delay choice passed to the auto-start.
    val ambientOption = TvAmbientAutoStart.fromSeconds(ambientSeconds)
    // Local playback means playing and not casting. While a cast is active both flags are passed,
    // so the policy can tell the two apart. The editing screens, an open dialog or ambient mode
    // already on screen also count against auto-start.
    val ambientEligible = TvAmbient.autoStartEligible(
        option = ambientOption,
        isLocalPlaying = s.playback.isPlaying && !s.playback.isRemoteCast,
        isCasting = s.playback.isRemoteCast,
        isForeground = lifecycleState.isAtLeast(Lifecycle.State.RESUMED),
        isDialogOpen = replaceDialog.value != null,
        isEditingContext = current == TvDestination.Root.Search ||
            current == TvDestination.Root.Settings ||
            current == TvDestination.NumberPresets,
        alreadyAmbient = ambient,
    )
    // Restarted by every interaction, so ambient mode starts only after the chosen quiet time.
    LaunchedEffect(interactionEpoch.intValue, ambientEligible, ambientOption) {
        // When eligibility goes false, the key changes and Compose cancels the pending wait.
        // Ambient mode never starts from an earlier, now stale, countdown.
        if (ambientEligible) ambientAutoStart(ambientOption, nav)
    }

    // A home-screen program that resolved to a station opens the player.
    LaunchedEffect(deepLink) {
        // Only the Playing state acts. Any other deep link state leaves navigation alone and is
        // not marked as consumed.
        if (deepLink is RadioPlayerViewModel.TvHomeDeepLinkState.Playing) {
            nav.value = nav.value.push(TvDestination.Player)
            // Consuming the link after the push stops the same link from pushing the player a
            // second time.
            viewModel.onTvHomeDeepLinkConsumed()
        }
    }

    // Start with focus in the rail, so remote keys reach the shell from the first press. The
    // request waits a frame, until the rail is laid out.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        // runCatching stops a failed request from crashing startup, for example when no rail
        // button holds the requester yet.
        runCatching { railFocus.requestFocus() }
    }

    // back() returning a state replaces the current one; the let block then yields Unit, so onExit
    // is skipped. Only a null from back() reaches onExit.
    BackHandler { nav.value.back()?.let { nav.value = it } ?: onExit() }

    // A new handler is built on each composition, so the digit gate and station map it sees are
    // always current. It is passed to onPreviewKeyEvent on the root, which sees keys before any
    // focused screen does.
    val keyHandler = RadioPlayerTvPresetKeyHandler(
        // Digits are typed into the search field, and the replace dialog takes its own keys.
        presetDigitsEnabled = current != TvDestination.Root.Search && replaceDialog.value == null,
        pressTracker = pressTracker,
        scope = scope,
        interactionEpoch = interactionEpoch,
        longJob = longJob,
        viewModel = viewModel,
        state = state,
        numberPresets = numberPresets,
        presetToast = presetToast,
        stationsById = stationsById,
        replaceDialog = replaceDialog,
        nav = nav,
    )
    // Two alphas are derived from one idle state. The rail and quick bar use the chrome alpha, and
    // the static screens use the content alpha.
    val idle = displayIdleState.value
    val chromeAlpha = TvDisplaySafetyPolicy.chromeAlpha(idle)
    val staticAlpha = TvDisplaySafetyPolicy.staticContentAlpha(idle)
    val playerUi = TvPlayerUi.from(s.playback, s.selectedStation != null, s.canSkipStations)
    // Without a selected station, the let gives null, and comparing with true makes this false.
    val isFavorite = s.selectedStation?.id?.let { it in s.favoriteIds } == true

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .onPreviewKeyEvent(keyHandler),
    ) {
        Row(Modifier.fillMaxSize()) {
            // The ambient screen fills the display, so the rail steps aside for it.
            if (!ambient) {
                TvNavRail(
                    nav = nav.value,
                    station = s.selectedStation,
                    accent = s.stationTheme.accent,
                    focusRequester = railFocus,
                    onSelect = ::open,
                    modifier = Modifier.alpha(chromeAlpha),
                )
            }
            // Weight 1 gives the content column the width left over after the rail. Inside it, the
            // screen box takes the height above the quick bar.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        // The ambient screen fills the display and dims only its own overlays.
                        .padding(
                            start = if (current == TvDestination.Player || ambient) 0.dp else 8.dp,
                            top = if (ambient) 0.dp else TvOverscan,
                            end = if (ambient) 0.dp else TvOverscan,
                            bottom = if (ambient) 0.dp else 8.dp,
                        )
                        .alpha(if (current == TvDestination.Player || ambient) 1f else staticAlpha),
                ) {
                    when (current) {
                        TvDestination.Root.Home -> {
                            // The rows are rebuilt only when one of the listed inputs changes.
                            // Section ids missing from stationsById resolve to null through the
                            // map lookup.
                            val rows = remember(homeSections, s.countries, s.categories, s.scopedStations, stationsById) {
                                TvHomeRows.fromSections(
                                    sections = homeSections,
                                    resolve = stationsById::get,
                                    countries = s.countries,
                                    categories = s.categories,
                                    allStations = s.scopedStations,
                                )
                            }
                            TvHomeScreen(
                                rows = rows,
                                state = s,
                                onStationSelect = playStation,
                                onOpenDestination = ::open,
                                firstRowFocus = homeFocus,
                            )
                        }
                        // The onboarding state decides between the countries screen and the grid.
                        // Applying the countries changes that state, which also re-runs the grid
                        // focus effect below.
                        TvDestination.Root.Stations ->
                            if (s.stationCountryOnboardingState == StationCountryOnboardingState.PENDING) {
                                // First run: choose the station countries before browsing.
                                TvStationCountriesScreen(
                                    preferences = s.stationCountryPreferences,
                                    availableCountries = s.availableCountryOptions,
                                    onApply = completeOnboarding,
                                    onClose = { open(TvDestination.Root.Home) },
                                    headerText = stringResource(R.string.station_countries_intro),
                                )
                            } else {
                                TvStationGrid(
                                    title = stringResource(R.string.tv_nav_stations),
                                    stations = s.scopedStations,
                                    currentStationId = s.selectedStation?.id,
                                    isPlaying = s.playback.isPlaying,
                                    onStationSelect = playStation,
                                    emptyText = stringResource(R.string.tv_home_empty),
                                    firstCell = gridFocus,
                                )
                            }
                        // An empty favorites list offers a button that switches to the Stations
                        // root rather than leaving a dead end.
                        TvDestination.Root.Favorites -> TvStationGrid(
                            title = stringResource(R.string.tv_nav_favorites),
                            stations = s.favoriteStations,
                            currentStationId = s.selectedStation?.id,
                            isPlaying = s.playback.isPlaying,
                            onStationSelect = playStation,
                            emptyText = stringResource(R.string.tv_favorites_empty),
                            emptyActionLabel = stringResource(R.string.tv_open_stations),
                            onEmptyAction = { open(TvDestination.Root.Stations) },
                            firstCell = gridFocus,
                        )
                        // The recent-tracks entry sits above the station grid. This grid receives
                        // no firstCell, so the shell's grid focus request has nothing to reach on
                        // this screen.
                        TvDestination.Root.Recents -> Column {
                            TvRecentTracksEntry(
                                count = s.recentlyPlayedTracks.size,
                                onOpen = { open(TvDestination.RecentTracks) },
                            )
                            TvStationGrid(
                                title = stringResource(R.string.tv_nav_recents),
                                stations = s.recentPlayedStations,
                                currentStationId = s.selectedStation?.id,
                                isPlaying = s.playback.isPlaying,
                                onStationSelect = playStation,
                                emptyText = stringResource(R.string.tv_recents_empty),
                                emptyActionLabel = stringResource(R.string.tv_open_stations),
                                onEmptyAction = { open(TvDestination.Root.Stations) },
                            )
                        }
                        TvDestination.Root.Search -> TvSearchScreen(
                            allStations = s.scopedStations,
                            currentStationId = s.selectedStation?.id,
                            isPlaying = s.playback.isPlaying,
                            onStationSelect = playStation,
                        )
                        TvDestination.Root.Settings -> TvSettingsScreen(
                            state = s,
                            viewModel = viewModel,
                            versionName = versionName,
                            onCycleLanguage = onCycleLanguage,
                            onOpenNumberPresets = { open(TvDestination.NumberPresets) },
                        )
                        is TvDestination.CategoryStations -> TvStationGrid(
                            title = current.label,
                            stations = remember(s.scopedStations, current.key) { TvCatalog.byCategory(s.scopedStations, current.key) },
                            currentStationId = s.selectedStation?.id,
                            isPlaying = s.playback.isPlaying,
                            onStationSelect = playStation,
                            emptyText = stringResource(R.string.tv_home_empty),
                            firstCell = gridFocus,
                        )
                        is TvDestination.CountryStations -> TvStationGrid(
                            title = current.label,
                            stations = remember(s.scopedStations, current.code) { TvCatalog.byCountry(s.scopedStations, current.code) },
                            currentStationId = s.selectedStation?.id,
                            isPlaying = s.playback.isPlaying,
                            onStationSelect = playStation,
                            emptyText = stringResource(R.string.tv_home_empty),
                            firstCell = gridFocus,
                        )
                        // onAssign and onReplace both save the selected station under the digit.
                        // With no station selected, both do nothing.
                        TvDestination.NumberPresets -> TvNumberPresetsScreen(
                            presets = numberPresets.value,
                            stationsById = stationsById,
                            currentStation = s.selectedStation,
                            onPlay = playStation,
                            onAssign = { digit -> s.selectedStation?.let { viewModel.onSaveNumberPreset(digit, it.id) } },
                            onReplace = { digit -> s.selectedStation?.let { viewModel.onSaveNumberPreset(digit, it.id) } },
                            onRemove = removePreset,
                        )
                        TvDestination.RecentTracks -> TvRecentTracksScreen(
                            tracks = s.recentlyPlayedTracks,
                            stationExists = { it in stationsById },
                            onPlayStation = playStation,
                            onClearHistory = clearTracks,
                        )
                        TvDestination.AmbientVisualizer -> TvAmbientScreen(
                            viewModel = viewModel,
                            state = s,
                            ui = playerUi,
                            isDialogOpen = replaceDialog.value != null,
                            displayIdleState = idle,
                            onVisualizerActive = visualizerActive,
                            onPlayPause = playPause,
                            onSkipPrevious = skipPrevious,
                            onSkipNext = skipNext,
                            onRetry = retry,
                            onExit = { nav.value.pop()?.let { nav.value = it } },
                        )
                        TvDestination.Player -> TvPlayerScreen(
                            station = s.selectedStation,
                            ui = playerUi,
                            isFavorite = isFavorite,
                            visualizerEnabled = s.visualizerEnabled,
                            isCasting = s.playback.isRemoteCast,
                            visualizerFrameFlow = viewModel.visualizerFrame,
                            quickStations = remember(numberPresets.value, s.favoriteStations, s.recentPlayedStations, s.selectedStation?.id, stationsById) {
                                TvQuickStations.buildWithPresets(
                                    presets = numberPresets.value,
                                    favorites = s.favoriteStations,
                                    recents = s.recentPlayedStations,
                                    currentStationId = s.selectedStation?.id,
                                    stationsById = stationsById,
                                )
                            },
                            railFocusRequester = railFocus,
                            onVisualizerActive = visualizerActive,
                            onPlayPause = playPause,
                            onSkipPrevious = skipPrevious,
                            onSkipNext = skipNext,
                            onToggleFavorite = toggleFavorite,
                            onRetry = retry,
                            onQuickStationSelect = playStation,
                            onOpenAmbient = {
                                when (TvAmbient.manualEntry(s.selectedStation != null, s.playback.isRemoteCast)) {
                                    TvAmbient.ManualEntry.Allowed -> open(TvDestination.AmbientVisualizer)
                                    TvAmbient.ManualEntry.NoStation ->
                                        presetToast.value = PresetMessage(R.string.tv_ambient_no_station, emptyList())
                                    TvAmbient.ManualEntry.Casting ->
                                        presetToast.value = PresetMessage(R.string.tv_ambient_cast_unavailable, emptyList())
                                }
                            },
                            trackArtworkUri = s.playback.artworkUri,
                            displayIdleState = idle,
                        )
                    }
                }
                // Visibility depends on both the destination and the playback flag, so the bar can
                // hide on some screens even while the mini player is on.
                if (TvQuickPlayerBarVisibility.isVisible(current, s.playback.showMiniPlayer)) {
                    TvQuickPlayerBar(
                        station = s.selectedStation,
                        ui = playerUi,
                        isFavorite = isFavorite,
                        accent = s.stationTheme.accent,
                        onPlayPause = playPause,
                        onSkipPrevious = skipPrevious,
                        onSkipNext = skipNext,
                        onToggleFavorite = toggleFavorite,
                        onExpand = { open(TvDestination.Player) },
                        leftFocusTarget = railFocus,
                        modifier = Modifier
                            .padding(start = 8.dp, end = TvOverscan, bottom = 16.dp)
                            .alpha(chromeAlpha),
                    )
                }
            }
        }

        // Home keeps its first row focusable from the rail once the rows exist.
        LaunchedEffect(current, homeSections.isNotEmpty()) {
            if (current == TvDestination.Root.Home && homeSections.isNotEmpty()) {
                // Waiting one frame lets the first row be laid out and attach homeFocus before it
                // is asked to take focus.
                withFrameNanos { }
                runCatching { homeFocus.requestFocus() }
            }
        }

        // A station grid the shell opens (the Stations grid also once the first-run countries are
        // applied) takes focus on its first card.
        LaunchedEffect(current, s.stationCountryOnboardingState) {
            // This runs on every destination change. Screens that do not attach gridFocus make the
            // request fail, and runCatching absorbs that.
            withFrameNanos { }
            runCatching { gridFocus.requestFocus() }
        }

        val toast = presetToast.value
        // A new message changes the key and restarts the countdown, so the latest message stays up
        // for the full 2.5 seconds.
        LaunchedEffect(toast) {
            if (toast != NoPresetMessage) {
                delay(PRESET_TOAST_MS)
                // Clearing to the empty sentinel removes the toast and makes this effect's next
                // run do nothing.
                presetToast.value = NoPresetMessage
            }
        }
        if (toast != NoPresetMessage) {
            TvPresetToast(
                message = toast,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(TvOverscan),
            )
        }

        // Drawn last in the root box, so the dialog and its scrim sit above the rail, the screens
        // and the toast.
        replaceDialog.value?.let { pending ->
            TvPresetReplaceDialog(
                pending = pending,
                onConfirm = {
                    viewModel.onSaveNumberPreset(pending.digit, pending.newStation.id)
                    presetToast.value = PresetMessage(R.string.tv_preset_saved, listOf(pending.digit, pending.newStation.name))
                    replaceDialog.value = null
                },
                onCancel = { replaceDialog.value = null },
            )
        }
    }
}

/**
 * The navigation rail: one square button per rail destination, the player's showing the current
 * station's logo. A focused button shows its name in a tooltip beside the rail for a while.
 */
@Composable
private fun TvNavRail(
    nav: TvNavState,
    station: RadioStation?,
    accent: Color,
    focusRequester: FocusRequester,
    onSelect: (TvDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This holds the index of the button whose label is showing; null hides the tooltip.
    var tooltipIndex by remember { mutableStateOf<Int?>(null) }
    // Focusing a different button changes the key and restarts the timer. Focusing the button
    // already shown keeps the running timer.
    LaunchedEffect(tooltipIndex) {
        if (tooltipIndex != null) {
            delay(TvRailMetrics.TOOLTIP_VISIBLE_MS)
            tooltipIndex = null
        }
    }
    Box(modifier.fillMaxHeight()) {
        // focusGroup makes the rail one focus unit, and focusRestorer returns focus to the last
        // focused button when the user moves back into the rail.
        Column(
            modifier = Modifier
                .width(TvRailMetrics.WIDTH)
                .fillMaxHeight()
                .padding(vertical = TvRailMetrics.V_PADDING)
                .focusGroup()
                .focusRestorer(),
            verticalArrangement = Arrangement.spacedBy(TvRailMetrics.ITEM_GAP),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TvDestination.RAIL_DESTINATIONS.forEachIndexed { index, destination ->
                val label = stringResource(railLabel(destination))
                // A button is selected if it is the current destination, or if it is the root
                // under a pushed screen. For example, CategoryStations opened from Home highlights
                // Home, but on the Player screen only the Player button is highlighted.
                val selected = destination == nav.current ||
                    (destination is TvDestination.Root && destination == nav.currentRoot && nav.current != TvDestination.Player)
                Box(
                    modifier = Modifier
                        .size(TvRailMetrics.ITEM_SIZE)
                        // The rail is entered at the current destination's button.
                        .then(if (selected) Modifier.focusRequester(focusRequester) else Modifier)
                        .onFocusChanged { if (it.isFocused) tooltipIndex = index }
                        .tvSelectable(accent = accent, selected = selected, shape = TvShapes.card) { onSelect(destination) }
                        .background(
                            if (selected) accent.copy(alpha = 0.22f) else Color.Transparent,
                            TvShapes.card,
                        )
                        .semantics { contentDescription = label },
                    contentAlignment = Alignment.Center,
                ) {
                    // The Player button shows the station logo only when a station is selected;
                    // otherwise it falls back to the icon.
                    if (destination == TvDestination.Player && station != null) {
                        TvStationArtwork(station, TvRailMetrics.LOGO_SIZE, station.name, accent)
                    } else {
                        Icon(
                            railIcon(destination),
                            contentDescription = null,
                            modifier = Modifier.size(TvRailMetrics.ICON_SIZE),
                            tint = if (selected) accent else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
        // The tooltip is placed by arithmetic rather than anchored to the button. So it floats
        // beside the rail, on top of the content, without changing the rail's width.
        tooltipIndex?.let { index ->
            Text(
                stringResource(railLabel(TvDestination.RAIL_DESTINATIONS[index])),
                modifier = Modifier
                    .offset(
                        x = TvRailMetrics.WIDTH - (TvRailMetrics.WIDTH - TvRailMetrics.ITEM_SIZE) / 2 + TvRailMetrics.TOOLTIP_GAP,
                        y = TvRailMetrics.V_PADDING + (TvRailMetrics.ITEM_SIZE + TvRailMetrics.ITEM_GAP) * index + 12.dp,
                    )
                    .background(MaterialTheme.colorScheme.surface, TvShapes.pill)
                    .tvPanel(TvShapes.pill)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Maps each rail destination to its label resource. Settings and any destination not listed fall
 * to the else branch.
 */
private fun railLabel(destination: TvDestination): Int = when (destination) {
    TvDestination.Root.Home -> R.string.tv_nav_home
    TvDestination.Player -> R.string.tv_nav_player
    TvDestination.Root.Stations -> R.string.tv_nav_stations
    TvDestination.Root.Favorites -> R.string.tv_nav_favorites
    TvDestination.Root.Recents -> R.string.tv_nav_recents
    TvDestination.Root.Search -> R.string.tv_nav_search
    else -> R.string.tv_nav_settings
}

/**
 * Uses the same order and else fallback as railLabel, so each button's icon matches its label.
 */
private fun railIcon(destination: TvDestination): ImageVector = when (destination) {
    TvDestination.Root.Home -> Icons.Filled.Home
    TvDestination.Player -> Icons.Filled.PlayCircle
    TvDestination.Root.Stations -> Icons.Filled.Radio
    TvDestination.Root.Favorites -> Icons.Filled.Favorite
    TvDestination.Root.Recents -> Icons.Filled.History
    TvDestination.Root.Search -> Icons.Filled.Search
    else -> Icons.Filled.Settings
}

/**
 * A short message in the corner: the preset digit (the first argument, when there is one) in a
 * badge, the message, and the station name (the second argument) under it.
 */
@Composable
private fun TvPresetToast(message: PresetMessage, modifier: Modifier = Modifier) {
    // The badge uses the theme primary colour rather than the station accent, so toasts look the
    // same on every station.
    val accent = MaterialTheme.colorScheme.primary
    // The badge appears only when the first argument is an Int. A message such as
    // PresetMessage(tv_preset_saved, listOf(3, name)) shows "3" in the badge and the name below
    // the message.
    val digit = message.args.firstOrNull() as? Int
    // The second argument is turned into text. A missing or blank value drops the detail line.
    val detail = message.args.getOrNull(1)?.toString()?.takeIf { it.isNotBlank() }
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, TvShapes.panel)
            .tvPanel(TvShapes.panel, accent)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (digit != null) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(TvShapes.pill)
                    .background(accent),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    digit.toString(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Column {
            Text(
                stringResource(message.resId),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            if (detail != null) {
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Confirms replacing a preset's station with the current one. Focus starts on Cancel, and Back
 * cancels.
 */
@Composable
private fun TvPresetReplaceDialog(
    pending: PendingPresetReplace,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val cancelFocus = remember { FocusRequester() }
    // The pending value is the key, so a new replace request moves focus back to Cancel. The focus
    // call is wrapped in runCatching, so a failed request does nothing.
    LaunchedEffect(pending) { runCatching { cancelFocus.requestFocus() } }
    // This handler is registered after the shell's, so while the dialog is shown Back reaches it
    // first and cancels rather than navigating.
    BackHandler(onBack = onCancel)
    // A preset whose old station is no longer known is shown with the unavailable label instead of
    // a name.
    val oldName = pending.oldStation?.name ?: stringResource(R.string.tv_preset_unavailable)
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .background(MaterialTheme.colorScheme.surface, TvShapes.panel)
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), TvShapes.panel)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.tv_preset_replace_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Text(
                stringResource(R.string.tv_preset_replace_body),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The card text is filled with the digit and an "old → new" pair, for example 3 and
            // "Old FM → New FM".
            Text(
                stringResource(R.string.tv_preset_card_cd, pending.digit, "$oldName → ${pending.newStation.name}"),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvDialogButton(stringResource(R.string.tv_preset_replace_confirm), onConfirm)
                // Only Cancel carries the requester, so pressing OK right away keeps the current
                // preset.
                TvDialogButton(stringResource(R.string.tv_preset_cancel), onCancel, Modifier.focusRequester(cancelFocus))
            }
        }
    }
}

/**
 * A dialog button is styled text made selectable with the primary colour. Its content description
 * repeats the visible text for accessibility services.
 */
@Composable
private fun TvDialogButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .tvSelectable(MaterialTheme.colorScheme.primary, shape = TvShapes.pill, onClick = onClick)
            .tvPanel(TvShapes.pill)
            .padding(horizontal = 22.dp, vertical = 12.dp)
            .semantics { contentDescription = text },
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
