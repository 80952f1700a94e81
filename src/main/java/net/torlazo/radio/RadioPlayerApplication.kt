/*
 * Sets up process-wide services when the application starts. It builds the AppContainer, starts
 * playback, timers and recorders, and connects repositories to the playback and preference flows
 * they observe. Long-running flow collectors turn derived signals into actions: recovery phases
 * become review instability events, and on leanback devices changes to favourites, history or
 * station artwork trigger TV recommendation syncs. The class also acts as Coil's singleton image
 * loader factory and sizes its memory and disk caches from the device memory class. The
 * appContainer extension exposes the container to any context, and it works only after onCreate
 * has assigned the container.
 */
package net.torlazo.radio

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.StrictMode
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.media3.cast.Cast

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade
import coil3.svg.SvgDecoder

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase
import net.torlazo.radio.review.ReviewSignalType
import net.torlazo.radio.tv.TvMemoryPolicy

import okio.Path.Companion.toOkioPath

/**
 * The preferencesDataStore delegate keeps one DataStore per process for the user_preferences file,
 * so reading it from any Context returns the same instance.
 */
val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

open class RadioPlayerApplication : Application(), SingletonImageLoader.Factory {
    // Assigned once in onCreate; reading it earlier, whether directly, through appContainer or
    // through the image loader's call factory, throws UninitializedPropertyAccessException.
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) {
            // Debug-only StrictMode that logs violations without crashing.
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build(),
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build(),
            )
            ContextCompat.registerReceiver(
                this,
                ForceLowRamReceiver(),
                IntentFilter("com.example.radio.debug.FORCE_LOW_RAM"),
                ContextCompat.RECEIVER_EXPORTED,
            )
        }
        // Any exception from Cast setup is caught and logged, so startup continues without Cast.
        runCatching { Cast.getSingletonInstance(this).initialize() }
            .onFailure { error -> Log.w("RadioPlayerApp", "Cast initialize deferred: ${error.message}") }
        // Built before every call below, since each one goes through the container.
        container = AppContainer(this)
        container.applicationIoScope.launch {
            // Runs off the main thread, and runCatching discards any failure, so the migration can
            // neither block nor crash startup.
            runCatching { container.userPreferencesRepository.ensureStationCountryOnboardingMigration() }
        }
        container.playbackController.connect()
        container.sleepTimerManager.start()
        container.recentlyPlayedRepository.initialize()
        container.recentlyPlayedRepository.bind(container.playbackController.nowPlayingState)
        container.applicationIoScope.launch {
            runCatching { container.listeningHistoryRepository.initialize() }
        }
        container.listeningSessionRecorder.bindCatalog(container.stationRepository.catalog)
        // The recorder gets the playback state along with a flag derived from preferences that
        // tells whether home personalization is enabled.
        container.listeningSessionRecorder.bindPlayback(
            container.playbackController.state,
            container.userPreferencesRepository.preferences.map { prefs -> prefs.personalizeHomeEnabled },
        )
        // Delete the artwork directory in internal storage, if present.
        container.applicationIoScope.launch {
            // Failures are discarded; because this runs on every launch, files left behind get
            // another deletion attempt at the next start.
            runCatching {
                val root = filesDir.resolve("artwork")
                if (root.exists()) {
                    root.deleteRecursively()
                }
            }
        }
        container.stationHealthRepository.initialize()
        container.stationHealthRepository.bind(container.playbackDiagnostics.events)
        container.reviewForegroundSessionObserver.start()
        container.listeningTimeRecorder.bind(
            container.playbackController.state.map { state -> state.isPlaying },
        )
        container.reviewScope.launch {
            // Each state maps to one stable or unstable flag. With distinctUntilChanged and the
            // filter, an event fires once per entry into an unstable state. Moving from WAITING_RETRY
            // to RECONNECTING does not fire again.
            container.playbackRecoveryFeed.state
                .map { state ->
                    state.phase == PlaybackRecoveryPhase.WAITING_RETRY ||
                        state.phase == PlaybackRecoveryPhase.RECONNECTING ||
                        state.phase == PlaybackRecoveryPhase.TERMINAL_ERROR
                }
                .distinctUntilChanged()
                .filter { unstable -> unstable }
                .collect {
                    container.reviewCoordinator.markEvent(ReviewSignalType.PlaybackInstability)
                }
        }

        // TV only: resync recommendations whenever their inputs change after the first emission.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            container.applicationIoScope.launch {
                // The signature keeps only favourite IDs, recent IDs and the selected station, so
                // distinctUntilChanged ignores other preference edits; drop(1) skips the value
                // present at startup, so only later changes request a sync.
                container.userPreferencesRepository.preferences
                    .map { prefs ->
                        net.torlazo.radio.tv.recommendation.TvPreferencesSignature(
                            favoriteStationIds = prefs.favoriteIds,
                            recentStationIds = prefs.recentIds,
                            lastPlayedStationId = prefs.selectedStationId,
                        )
                    }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect {
                        net.torlazo.radio.tv.recommendation.TvRecommendationSync.requestSync(this@RadioPlayerApplication)
                    }
            }
            container.applicationIoScope.launch {
                // Only the first ten station IDs of the history are compared, so changes past
                // position ten or in session fields other than stationId do not request a sync.
                container.listeningHistoryRepository.history
                    .map { history -> history.map { session -> session.stationId }.take(10) }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect {
                        net.torlazo.radio.tv.recommendation.TvRecommendationSync.requestSync(this@RadioPlayerApplication)
                    }
            }
            container.applicationIoScope.launch {
                // Each station contributes its ID paired with its resolved artwork URL, so a sync
                // fires when stations are added, removed or reordered, or when an artwork URL
                // resolves differently, but not for other station field changes.
                container.stationRepository.catalog
                    .map { catalog ->
                        catalog.stations.map { station ->
                            station.id to ArtworkUrlPolicy.resolveForStation(station.logoUrl, station.posterUrl)
                        }
                    }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect {
                        net.torlazo.radio.tv.recommendation.TvRecommendationSync.requestSync(this@RadioPlayerApplication)
                    }
            }
        }
    }

    // Android does not call onTerminate on production devices, so this cleanup runs only in
    // emulated processes.
    override fun onTerminate() {
        // Flushed synchronously first, before playback is released and the scopes are cancelled
        // below.
        container.listeningTimeRecorder.flushSynchronously()
        container.sleepTimerManager.release()
        container.playbackController.release()
        container.visualizerScope.cancel()
        container.applicationIoScope.cancel()
        container.reviewScope.cancel()
        container.homeScope.cancel()
        super.onTerminate()
    }

    override fun newImageLoader(context: Context): ImageLoader {
        // The memory class sets both cache limits, and the log line records the values chosen for
        // this device.
        val memClass = TvMemoryPolicy.memoryClass(this)
        val memCachePercent = TvMemoryPolicy.imageMemoryCachePercent(memClass)
        val diskCacheMaxBytes = TvMemoryPolicy.imageDiskCacheMaxSizeBytes(memClass)
        Log.i(
            "TvMemoryPolicy",
            "newImageLoader memoryClass=$memClass memCachePercent=$memCachePercent diskCacheMaxBytes=$diskCacheMaxBytes",
        )
        return ImageLoader.Builder(this)
            .components {
                // The lambda reads the container's shared OkHttp client only when Coil needs a
                // call factory, not while the loader is being built.
                add(OkHttpNetworkFetcherFactory(callFactory = { container.sharedOkHttpClient }), Uri::class)
                // Adds SVG decoding so vector images can be loaded next to bitmap formats.
                add(SvgDecoder.Factory())
            }
            .crossfade(true)
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(this, TvMemoryPolicy.imageMemoryCachePercent(memClass))
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache").toOkioPath())
                    .maxSizeBytes(TvMemoryPolicy.imageDiskCacheMaxSizeBytes(memClass))
                    .build()
            }
            .build()
    }
}

val Context.appContainer: AppContainer
    get() = (applicationContext as RadioPlayerApplication).container
