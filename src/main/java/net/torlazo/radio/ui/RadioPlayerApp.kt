/*
 * Lays out the phone app. RadioPlayerApp collects the view model's flows and the container's
 * diagnostics and recovery feeds, then builds one content lambda that shows either station detail
 * or the current tab through MainTabContent. That same lambda goes into either a rail layout or a
 * bottom-bar layout, with the mini player below it, and the wake-alarm and report sheets are
 * composed last inside the Surface. Every user action is forwarded to the view model. Settings
 * reach MainTabContent as a slot, so the container-backed values stay in RadioPlayerApp.
 */
package net.torlazo.radio.ui

import android.content.res.Configuration
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.torlazo.radio.R
import net.torlazo.radio.appContainer
import net.torlazo.radio.data.report.StationReportTechnical
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import net.torlazo.radio.ui.components.MainBottomNavBar
import net.torlazo.radio.ui.components.MainNavigationRail
import net.torlazo.radio.ui.components.MiniPlayerBar
import net.torlazo.radio.ui.components.StationReportSheet
import net.torlazo.radio.ui.components.WakeAlarmSheet
import net.torlazo.radio.ui.screens.CatalogBrowserContent
import net.torlazo.radio.ui.screens.FavoritesScreen
import net.torlazo.radio.ui.screens.FirstRunCountrySetupScreen
import net.torlazo.radio.ui.screens.PlayerScreen
import net.torlazo.radio.ui.screens.RecentlyPlayedScreen
import net.torlazo.radio.ui.screens.SettingsScreen
import net.torlazo.radio.ui.screens.StationDetailScreen

/**
 * The phone app shell. The tabs of [MainTab] sit above a [MainBottomNavBar], or beside a
 * [MainNavigationRail] when [AdaptiveLayout] picks the rail (landscape and not compact). Away from
 * the Player tab the [MiniPlayerBar] shows what plays. Station detail covers the tabs while
 * stationDetailId is set; the wake-alarm and report sheets open over them. System back goes
 * through [RadioPlayerViewModel.onBackPressed] while it has something to close; on the Stations
 * tab with nothing open it leaves the app.
 */
@Composable
fun RadioPlayerApp(viewModel: RadioPlayerViewModel, windowSizeClass: WindowSizeClass) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values stop updating in the background and resume on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val homeSections by viewModel.homeSections.collectAsStateWithLifecycle()
    val stationDetailId by viewModel.stationDetailId.collectAsStateWithLifecycle()
    val stationReport by viewModel.stationReport.collectAsStateWithLifecycle()
    // This is collected on every tab, but only the Player tab reads it.
    val visualizerFrame by viewModel.visualizerFrame.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The playback diagnostics and recovery state live in the app's container, not the view model.
    val container = context.appContainer
    // The whole event list is held here because both the Settings screen and the report sheet read
    // it.
    val diagnosticEvents by container.playbackDiagnostics.events.collectAsStateWithLifecycle()
    val recovery by container.playbackRecoveryFeed.state.collectAsStateWithLifecycle()
    // The lookup is keyed on context, so it runs once per context rather than on every
    // recomposition.
    val (versionName, versionCode) = remember(context) {
        // If the package lookup throws, the shell still composes, showing an empty version name
        // and code 0.
        runCatching {
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionCode is the Int field that Android deprecated in favour of longVersionCode,
            // and versionName may be null, hence orEmpty.
            @Suppress("DEPRECATION")
            info.versionName.orEmpty() to info.versionCode
        }.getOrDefault("" to 0)
    }

    // The same layers, in the same order, that onBackPressed closes.
    val canGoBack = stationDetailId != null || state.showWakeAlarmSheet || state.showCountryFilterSheet ||
        state.showFilterSheet || state.mainTab != MainTab.Stations
    // While canGoBack is false, the handler is disabled and the press goes to the next back
    // callback instead of the view model. If a layer is added to onBackPressed but not to
    // canGoBack, back would skip it; if the reverse happens, back would do nothing.
    BackHandler(enabled = canGoBack) { viewModel.onBackPressed() }

    // Reading LocalConfiguration makes a rotation recompose this function and re-evaluate the
    // layout choice.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Only the width class matters here; the height class is ignored.
    val isCompactWidth = windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact
    val theme = state.stationTheme

    // Defined once so that both layouts show identical content. Taking a modifier lets each layout
    // pass weight(1f) within its own Row or Column.
    val content: @Composable (Modifier) -> Unit = { modifier ->
        Box(modifier = modifier) {
            // A local copy is needed because the delegated stationDetailId cannot be smart-cast to
            // non-null.
            val detailId = stationDetailId
            if (detailId != null) {
                // If the id is missing from allStations, station is null. StationDetailScreen then
                // gets null and onReport does nothing.
                val station = state.allStations.firstOrNull { it.id == detailId }
                // onPlayPause toggles only when the detail station is already the one in playback.
                // For example, with playback on station A and detail open on B, the press starts B
                // instead of pausing A.
                StationDetailScreen(
                    station = station,
                    playback = state.playback,
                    isFavorite = detailId in state.favoriteIds,
                    theme = theme,
                    onBack = viewModel::onCloseStationDetail,
                    onPlayPause = {
                        if (state.playback.stationId == detailId) viewModel.onPlayPause() else viewModel.onStationClick(detailId)
                    },
                    onToggleFavorite = { viewModel.onToggleFavorite(detailId) },
                    onRetry = viewModel::onRetryPlayback,
                    onReport = { station?.let(viewModel::onOpenStationReport) },
                    catalog = state.allStations,
                    favoriteIds = state.favoriteIds,
                    selectedStationId = state.playback.stationId ?: state.selectedStationId,
                    onSimilarStationClick = viewModel::onStationClick,
                    onOpenSimilarStationDetail = viewModel::onOpenStationDetailById,
                    onToggleSimilarFavorite = viewModel::onToggleFavorite,
                )
            } else {
                // The trailing lambda is the Settings slot. It closes over diagnosticEvents,
                // recovery and container, which MainTabContent never receives.
                MainTabContent(viewModel, state, homeSections, visualizerFrame, versionName, versionCode) {
                    // recoveryPhase is passed as the enum name string, so Settings gets text
                    // rather than the phase type.
                    SettingsScreen(
                        state = state,
                        versionName = versionName,
                        versionCode = versionCode,
                        diagnosticEvents = diagnosticEvents,
                        recoveryPhase = recovery.phase.name,
                        onSetVisualizerEnabled = viewModel::onSetVisualizerEnabled,
                        onSetPersonalizeHome = viewModel::onSetPersonalizeHome,
                        onResetListeningProfile = viewModel::onResetListeningProfile,
                        onResetHiddenTvHomeRecommendations = viewModel::onResetHiddenTvHomeRecommendations,
                        onRefresh = viewModel::onRefresh,
                        onApplyStationCountryScope = viewModel::onApplyStationCountryScope,
                        onClearDiagnostics = container.playbackDiagnostics::clear,
                    )
                }
            }
        }
    }

    // The Surface gives text that sets no colour the theme's on-colour; the page colour also fills
    // behind the system bars.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.page)
            .systemBarsPadding()
            .semantics { testTag = "radio_player_app" },
        color = theme.page,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // Only the tab decides this, so the mini player also shows under station detail opened
        // from any tab except Player.
        val showMiniPlayer = state.mainTab != MainTab.Player
        // Both branches compose the same content and mini player. They differ only in where tab
        // selection sits and in which action objects they pass.
        if (AdaptiveLayout.useNavigationRail(isLandscape, isCompactWidth)) {
            // The rail fills the height on the left, and the Column takes all remaining width.
            Row(modifier = Modifier.fillMaxSize()) {
                MainNavigationRail(
                    selectedTab = state.mainTab,
                    theme = theme,
                    onTabSelected = remember(viewModel) { RailMainTabSelectedAction(viewModel) },
                    modifier = Modifier.fillMaxHeight(),
                )
                Column(modifier = Modifier.weight(1f)) {
                    // weight(1f) lets the content take the space the mini player leaves, keeping
                    // the bar at its own height at the bottom.
                    content(Modifier.weight(1f))
                    if (showMiniPlayer) {
                        // Each action is remembered with viewModel as the key, so the same object
                        // is passed across recompositions until the view model changes.
                        MiniPlayerBar(
                            playback = state.playback,
                            theme = theme,
                            sleepTimer = state.sleepTimer,
                            onOpenNowPlaying = remember(viewModel) { RailOpenPlayerAction(viewModel) },
                            onPlayPause = remember(viewModel) { RailPlayPauseAction(viewModel) },
                            onStop = remember(viewModel) { RailStopPlaybackAction(viewModel) },
                        )
                    }
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                // Content takes the leftover height, and the mini player and bottom bar stack
                // below it in that order.
                content(Modifier.weight(1f))
                if (showMiniPlayer) {
                    MiniPlayerBar(
                        playback = state.playback,
                        theme = theme,
                        sleepTimer = state.sleepTimer,
                        onOpenNowPlaying = remember(viewModel) { OpenPlayerAction(viewModel) },
                        onPlayPause = remember(viewModel) { PlayPauseAction(viewModel) },
                        onStop = remember(viewModel) { StopPlaybackAction(viewModel) },
                    )
                }
                // The bar is last in the Column, so it stays at the very bottom, below the mini
                // player.
                MainBottomNavBar(
                    selectedTab = state.mainTab,
                    theme = theme,
                    onTabSelected = remember(viewModel) { MainTabSelectedAction(viewModel) },
                )
            }
        }

        // Sheets come after the layout inside the Surface's content, so they are composed on top
        // of it. Both sheets can be open at once, since each has its own condition.
        if (state.showWakeAlarmSheet) {
            // stationName is null and hasSelectedStation is false when no station is selected.
            // Both come from the same selectedStation.
            WakeAlarmSheet(
                theme = theme,
                config = state.wakeAlarm,
                permission = state.exactAlarmPermission,
                stationName = state.selectedStation?.name,
                hasSelectedStation = state.selectedStation != null,
                onDismiss = viewModel::onDismissWakeAlarmSheet,
                onRequestPermission = viewModel::onRequestExactAlarmPermission,
                onEnable = viewModel::onEnableWakeAlarm,
                onDisable = viewModel::onDisableWakeAlarm,
            )
        }
        // The sheet exists only while stationReport is non-null, and dismissing it goes back
        // through the view model.
        stationReport?.let { request ->
            // The station's last playback failure in the diagnostics gives the report its technical details.
            val failure = diagnosticEvents.lastOrNull { it.stationId == request.stationId && it.type in failureEventTypes }
            // Health state is fetched from the repository on each recomposition rather than
            // collected as a flow. technicalContext is null when the diagnostics hold no failure
            // for this station.
            StationReportSheet(
                theme = theme,
                request = request,
                healthState = container.stationHealthRepository.stateOf(request.stationId),
                technicalContext = failure?.let {
                    // recoveryPhase is filled only when the recovery feed concerns the reported
                    // station; recovery on any other station gives null. formFactor is the
                    // lowercased name of the device class.
                    StationReportTechnical(
                        failureCategory = it.failureCategory?.name,
                        httpStatus = it.httpStatus,
                        recoveryPhase = recovery.phase.name.takeIf { recovery.stationId == request.stationId },
                        endpointIndex = it.endpointIndex,
                        androidRelease = Build.VERSION.RELEASE,
                        formFactor = DeviceClassifier.of(context).name.lowercase(),
                    )
                },
                appVersionName = versionName,
                appVersionCode = versionCode,
                onDismiss = viewModel::onDismissStationReport,
            )
        }
    }
}

/** The diagnostic events that record a stream's failure, with its category, HTTP status and endpoint. */
private val failureEventTypes = setOf(
    PlaybackDiagnosticEventType.PLAYER_ERROR,
    PlaybackDiagnosticEventType.NETWORK_OFFLINE_FAILURE,
    PlaybackDiagnosticEventType.TERMINAL_ERROR,
)

/**
 * Picks the screen for the current tab from the shared state. Each MainTab value has its own
 * branch, and Settings is drawn by the caller's slot.
 */
@Composable
private fun MainTabContent(
    viewModel: RadioPlayerViewModel,
    state: RadioPlayerUiState,
    homeSections: List<net.torlazo.radio.home.HomeSection>,
    visualizerFrame: net.torlazo.radio.visualizer.VisualizerFrame,
    versionName: String,
    versionCode: Int,
    settings: @Composable () -> Unit,
) {
    // Read once so the list screens get the playing station separately from the selected one. The
    // two can differ, for example after selecting a station without starting it.
    val playbackStationId = state.playback.stationId
    when (state.mainTab) {
        MainTab.RecentlyPlayed -> RecentlyPlayedScreen(
            stations = state.recentPlayedStations,
            favoriteIds = state.favoriteIds,
            selectedStationId = state.selectedStationId,
            playbackStationId = playbackStationId,
            onStationClick = viewModel::onStationClick,
            onToggleFavorite = viewModel::onToggleFavorite,
            onBrowseStations = viewModel::onBrowseStations,
            onOpenStationDetail = viewModel::onOpenStationDetailById,
            recentTracks = state.recentlyPlayedTracks,
            onClearTrackHistory = viewModel::onClearRecentlyPlayedTracks,
            onClearRecentStations = viewModel::onClearRecentStations,
        )
        // Branch order matters: first-run setup wins over the loading state, and the catalog shows
        // only when neither applies.
        MainTab.Stations -> when {
            // Completing the setup and dismissing it call different view-model methods, which
            // change the flags this branch checks.
            state.showFirstRunCountrySetup -> FirstRunCountrySetupScreen(
                theme = state.stationTheme,
                availableCountries = state.availableCountryOptions,
                fullCatalogStationCount = state.totalStationCount,
                onComplete = viewModel::onCompleteStationCountryOnboarding,
                onBack = viewModel::onDismissFirstRunCountrySetup,
            )
            // Until the stored onboarding flag is known, neither the setup nor the catalog shows.
            state.stationsAwaitingCountryClassification -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A centred spinner and message fill the tab while the onboarding flag is unknown.
                CircularProgressIndicator()
                Text(stringResource(R.string.app_loading_message), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> CatalogBrowserContent(
                state = state,
                onSectionSelected = viewModel::onSectionSelected,
                onSearchInputChange = viewModel::onSearchInputChange,
                onCountrySelected = viewModel::onCountrySelected,
                onClearCountryFilter = viewModel::onClearCountryFilter,
                onCategorySelected = viewModel::onCategorySelected,
                onLanguageSelected = viewModel::onLanguageSelected,
                onToggleCodecFilter = viewModel::onToggleCodecFilter,
                onToggleBitrateFilter = viewModel::onToggleBitrateFilter,
                onSortModeSelected = viewModel::onSortModeSelected,
                onOpenFilterSheet = viewModel::onOpenFilterSheet,
                onDismissFilterSheet = viewModel::onDismissFilterSheet,
                onOpenCountryFilterSheet = viewModel::onOpenCountryFilterSheet,
                onDismissCountryFilterSheet = viewModel::onDismissCountryFilterSheet,
                onApplyCountryFilter = viewModel::onApplyCountryFilter,
                onResetBrowseFilters = viewModel::onResetBrowseFilters,
                onToggleFavorite = viewModel::onToggleFavorite,
                onStationClick = viewModel::onStationClick,
                onRefresh = viewModel::onRefresh,
                onOpenStationDetail = viewModel::onOpenStationDetailById,
                homeSections = homeSections,
            )
        }
        // Player gets the whole state plus the visualizer frame, the only place that frame is
        // used.
        MainTab.Player -> PlayerScreen(
            state = state,
            visualizerFrame = visualizerFrame,
            onPlayPause = viewModel::onPlayPause,
            onStop = viewModel::onStopPlayback,
            onSkipPrevious = viewModel::onSkipPrevious,
            onSkipNext = viewModel::onSkipNext,
            onRetry = viewModel::onRetryPlayback,
            onToggleFavorite = viewModel::onToggleFavorite,
            onStationClick = viewModel::onStationClick,
            onOpenStationDetail = viewModel::onOpenStationDetailById,
            onBrowseStations = viewModel::onBrowseStations,
            onRemoteVolumeFraction = viewModel::onRemoteVolumeFraction,
            onRemoteVolumeAdjust = viewModel::onRemoteVolumeAdjust,
            onSetVisualizerEnabled = viewModel::onSetVisualizerEnabled,
            onVisualizerActive = viewModel::onVisualizerActive,
            onSleepTimerPreset = viewModel::onSleepTimerPreset,
            onSleepTimerCancel = viewModel::onSleepTimerCancel,
            onOpenWakeAlarmSheet = viewModel::onOpenWakeAlarmSheet,
        )
        // Favorites and Recently Played take the same list callbacks, so a tap plays or opens
        // detail the same way on both.
        MainTab.Favorites -> FavoritesScreen(
            stations = state.favoriteStations,
            favoriteIds = state.favoriteIds,
            selectedStationId = state.selectedStationId,
            playbackStationId = playbackStationId,
            onStationClick = viewModel::onStationClick,
            onToggleFavorite = viewModel::onToggleFavorite,
            onBrowseStations = viewModel::onBrowseStations,
            onOpenStationDetail = viewModel::onOpenStationDetailById,
        )
        // The slot supplied by RadioPlayerApp composes the Settings screen.
        MainTab.Settings -> settings()
    }
}
