/*
 * Hosts the phone and tablet Compose UI, handing off to TvActivity on TV surfaces before any UI or
 * view model work starts. The view model is built lazily from the shared app container. Two
 * lifecycle-bound jobs read its UI state: one requests notification permission while the activity
 * is started, the other checks on each resume whether to offer an in-app review. The denied,
 * granted and pre-API-33 paths all report back through onNotificationPermissionHandled. onResume
 * asks the view model to refresh exact-alarm permission every time the activity comes to the
 * foreground.
 */
package net.torlazo.radio

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import net.torlazo.radio.tv.TvActivity
import net.torlazo.radio.tv.TvSurface
import net.torlazo.radio.ui.DeviceClass
import net.torlazo.radio.ui.DeviceClassifier
import net.torlazo.radio.ui.MainTab
import net.torlazo.radio.ui.RadioPlayerApp
import net.torlazo.radio.ui.RadioPlayerViewModel
import net.torlazo.radio.ui.theme.RadioPlayerTheme
import net.torlazo.radio.review.ReviewOpportunityGate

class MainActivity : AppCompatActivity() {
    /**
     * Created lazily on first access, so the TV branch in onCreate, which finishes without
     * touching it, never builds the view model or pulls its dependencies from the container.
     */
    private val viewModel: RadioPlayerViewModel by viewModels {
        appContainer.let { container ->
            RadioPlayerViewModel.Factory(
                container.stationRepository,
                container.userPreferencesRepository,
                container.playbackController,
                container.sleepTimerManager,
                container.wakeAlarmCoordinator,
                container.audioVisualizerEngine,
                container.recentlyPlayedRepository,
                container.listeningHistoryRepository,
                container.stationHealthRepository,
            )
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED; the callback ignores the grant result and only tells
     * the view model the request is finished.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        viewModel.onNotificationPermissionHandled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On TV the task is cleared and replaced by TvActivity, and the early return skips
        // orientation, edge-to-edge, both collectors and setContent for this instance.
        if (TvSurface.of(this) == TvSurface.Tv) {
            startActivity(
                Intent(this, TvActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
            return
        }
        // Phones use a fixed-portrait layout; other devices remain rotatable.
        if (DeviceClassifier.of(this) == DeviceClass.Phone) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Collects only while at least STARTED; collectLatest cancels a check still in progress
        // when a newer state arrives, so the permission check acts on the latest state.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collectLatest { state ->
                    if (state.needsNotificationPermission) {
                        maybeRequestNotificationPermission()
                    }
                }
            }
        }
        // Offer an in-app review only at a good opportunity: on the player or a list screen,
        // with playback not busy and no blocking UI shown.
        lifecycleScope.launch {
            // The block runs once per entry into RESUMED and reads a single snapshot of uiState
            // instead of collecting it, so tab or sheet changes while resumed do not trigger
            // another check until the next resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                val state = viewModel.uiState.value
                val isOnListLikeScreen = state.mainTab == MainTab.Player ||
                    state.mainTab == MainTab.Stations ||
                    state.mainTab == MainTab.Favorites
                val hasBlockingUi = state.needsNotificationPermission ||
                    state.errorMessage != null ||
                    state.warningMessage != null ||
                    state.showFilterSheet ||
                    state.showCountryFilterSheet ||
                    state.showWakeAlarmSheet
                if (ReviewOpportunityGate.isGoodOpportunity(
                        isOnListLikeScreen,
                        state.playback.isBusy,
                        hasBlockingUi,
                    )
                ) {
                    appContainer.reviewCoordinator.offerReviewIfEligible(this@MainActivity)
                }
            }
        }
        setContent {
            RadioPlayerTheme {
                // Computed from the activity window, so resizing or rotation on non-phone devices
                // passes a new size class into the app.
                val windowSizeClass = calculateWindowSizeClass(this@MainActivity)
                RadioPlayerApp(viewModel = viewModel, windowSizeClass = windowSizeClass)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so the view model re-reads the exact-alarm
        // permission whenever the user comes back to the activity.
        viewModel.refreshExactAlarmPermission()
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to ask, so the request is marked handled at once.
        if (Build.VERSION.SDK_INT < 33) {
            viewModel.onNotificationPermissionHandled()
            return
        }

        val granted = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (granted) {
            viewModel.onNotificationPermissionHandled()
        } else {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
