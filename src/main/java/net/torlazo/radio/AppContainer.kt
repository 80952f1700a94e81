/*
 * Builds the app's long-lived services once per Application and hands each its dependencies
 * through constructor arguments. Properties initialize top to bottom, so every dependency is
 * declared above its first user. File-backed stores each get their own subdirectory of the app's
 * files directory, and each feature area gets its own supervisor coroutine scope. The one cycle,
 * between the sleep timer and playback, is broken with a callback field that is filled in after
 * playback exists.
 */
package net.torlazo.radio

import android.app.Application
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import net.torlazo.radio.alarm.WakeAlarmCoordinator
import net.torlazo.radio.data.RecentlyPlayedRepository
import net.torlazo.radio.data.StationRepository
import net.torlazo.radio.data.health.StationHealthRepository
import net.torlazo.radio.data.local.AssetBundledStationSource
import net.torlazo.radio.data.local.CatalogCacheStore
import net.torlazo.radio.data.local.RecentlyPlayedStore
import net.torlazo.radio.data.local.StationHealthStore
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.remote.RemoteStationSource
import net.torlazo.radio.home.listening.ListeningHistoryRepository
import net.torlazo.radio.home.listening.ListeningSessionRecorder
import net.torlazo.radio.playback.NetworkConnectivityMonitor
import net.torlazo.radio.playback.PlaybackConnection
import net.torlazo.radio.playback.PlaybackController
import net.torlazo.radio.playback.SleepTimerManager
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticsStore
import net.torlazo.radio.playback.recovery.PlaybackRecoveryFeed
import net.torlazo.radio.review.ListeningTimeRecorder
import net.torlazo.radio.review.ReviewCoordinator
import net.torlazo.radio.review.ReviewEligibilityRepository
import net.torlazo.radio.review.ReviewForegroundSessionObserver
import net.torlazo.radio.review.reviewPreferencesDataStore
import net.torlazo.radio.util.SystemClock
import net.torlazo.radio.visualizer.AudioVisualizerEngine
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/** Manual composition root for app-scoped services. */
class AppContainer(app: Application) {
    /**
     * Keeps up to 8 idle connections alive for 5 minutes each.
     */
    val sharedOkHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectionPool(ConnectionPool(8, 5, TimeUnit.MINUTES))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(false) // no redirects between http and https
        .build()
    /**
     * newBuilder shares the connection pool and dispatcher with sharedOkHttpClient. It adds a
     * 45-second limit on each whole call, covering connect, redirects and reading the body.
     */
    private val okHttpClient: OkHttpClient = sharedOkHttpClient.newBuilder()
        .callTimeout(45, TimeUnit.SECONDS)
        .build()
    val applicationIoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val userPreferencesRepository = UserPreferencesRepository(app.userPreferencesDataStore)
    /**
     * The catalog comes from three sources: the bundled assets, a file cache under "catalog", and
     * the remote source built on the call-limited client.
     */
    val stationRepository = StationRepository(AssetBundledStationSource(app.assets), CatalogCacheStore(app.filesDir.resolve("catalog")), RemoteStationSource(okHttpClient), countryPreferences = userPreferencesRepository.stationCountryPreferences)
    val connectivityMonitor = NetworkConnectivityMonitor(app)
    val playbackRecoveryFeed = PlaybackRecoveryFeed()
    val playbackDiagnostics = PlaybackDiagnosticsStore()
    val stationHealthRepository = StationHealthRepository(StationHealthStore(app.filesDir.resolve("health")), SystemClock)
    private var playbackStop: () -> Unit = {}
    val sleepTimerManager = SleepTimerManager(userPreferencesRepository, SystemClock, onExpireStop = { playbackStop() })
    /**
     * The timer needs a way to stop playback, and PlaybackConnection needs the timer. Assigning
     * the stop reference here closes that loop.
     */
    val playbackController: PlaybackController = PlaybackConnection(app, sleepTimerManager, connectivityMonitor, recoveryState = playbackRecoveryFeed.state).also { playbackStop = it::stop }
    val recentlyPlayedRepository = RecentlyPlayedRepository(RecentlyPlayedStore(app.filesDir.resolve("history")), SystemClock)
    val listeningHistoryRepository = ListeningHistoryRepository.create(app.filesDir.resolve("listening"))
    val homeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val listeningSessionRecorder = ListeningSessionRecorder(listeningHistoryRepository, homeScope)
    val visualizerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * By Kotlin's default, lazy builds this on first access and synchronizes that first access
     * across threads.
     */
    val wakeAlarmCoordinator: WakeAlarmCoordinator by lazy { WakeAlarmCoordinator(app, userPreferencesRepository) }

    val usesSystemVolumeOnly = true

    // Created on first use; enabled state follows the visualizer preference.
    val audioVisualizerEngine: AudioVisualizerEngine by lazy {
        // The collector is launched once, when the engine is first created. Its first emitted
        // value sets the initial state. distinctUntilChanged then makes sure setEnabled runs only
        // when the flag actually flips.
        AudioVisualizerEngine(visualizerScope).also { engine ->
            userPreferencesRepository.preferences
                .map { it.visualizerEnabled }
                .distinctUntilChanged()
                .onEach(engine::setEnabled)
                .launchIn(visualizerScope)
        }
    }

    /**
     * All three review services below share this one eligibility repository. The observer and the
     * time recorder also share reviewScope.
     */
    val reviewEligibilityRepository = ReviewEligibilityRepository(app.reviewPreferencesDataStore)
    val reviewScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val reviewForegroundSessionObserver = ReviewForegroundSessionObserver(reviewEligibilityRepository, reviewScope)
    val listeningTimeRecorder = ListeningTimeRecorder(reviewEligibilityRepository, reviewScope)
    val reviewCoordinator = ReviewCoordinator(reviewEligibilityRepository)
}
