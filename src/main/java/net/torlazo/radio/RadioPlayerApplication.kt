package net.torlazo.radio

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import net.torlazo.radio.review.ReviewCoordinator

/**
 * Top-level delegate, so the process has one DataStore for the "user_preferences" file.
 */
private val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

class RadioPlayerApplication : Application() {
    lateinit var container: AppContainer
        private set

    private lateinit var ariaController: AriaPlaybackController

    override fun onCreate() {
        super.onCreate()
        // AriaPlaybackController is constructed first: its scope is handed to ExoPlaybackController.
        ariaController = AriaPlaybackController(this)
        val exoPlaybackController = ExoPlaybackController(this, ariaScope = ariaController.controllerScope)
        // Only this coordinator is put in the container. The Exo and Aria controllers are reached
        // through it.
        val playbackAuthority: PlaybackAuthority = PlaybackAuthorityCoordinator(
            exoController = exoPlaybackController,
            ariaController = ariaController,
        )
        // Assigned at the end of onCreate. Reading container earlier throws, because the property
        // is lateinit.
        container = AppContainer(
            stationRepository = StationRepositoryImpl(
                apiClient = RadioBrowserClient.create(),
                settingsStore = AppSettingsStore(applicationContext),
                stationDao = AppDatabase.get(this).stationDao(),
                countryDao = AppDatabase.get(this).countryDao(),
            ),
            userPreferencesRepository = UserPreferencesRepository(userPreferencesDataStore),
            playbackController = playbackAuthority,
            playlistImporter = PlaylistImporter(
                stationRepository = StationRepositoryImpl(
                    apiClient = RadioBrowserClient.create(),
                    settingsStore = AppSettingsStore(applicationContext),
                    stationDao = AppDatabase.get(this).stationDao(),
                    countryDao = AppDatabase.get(this).countryDao(),
                ),
            ),
            recentlyPlayedRepository = RecentlyPlayedRepository(
                dao = AppDatabase.get(this).recentlyPlayedDao(),
                scope = ProcessLifecycleOwner.get().lifecycleScope,
            ),
            sleepTimerManager = SleepTimerManager.getInstance(),
            wakeAlarmCoordinator = WakeAlarmCoordinator(this),
            audioVisualizerEngine = AudioVisualizerEngine,
            listeningHistoryRepository = ListeningHistoryRepository(
                dao = AppDatabase.get(this).listeningHistoryDao(),
                scope = ProcessLifecycleOwner.get().lifecycleScope,
            ),
            stationHealthRepository = StationHealthRepository(
                dao = AppDatabase.get(this).stationHealthDao(),
                scope = ProcessLifecycleOwner.get().lifecycleScope,
            ),
            reviewCoordinator = ReviewCoordinator.getInstance(),
            starredSongsRepository = StarredSongsRepository(
                dao = AppDatabase.get(this).starredSongDao(),
                scope = ProcessLifecycleOwner.get().lifecycleScope,
            ),
            imageCatalogRepository = ImageCatalogRepository(
                dao = AppDatabase.get(this).imageCatalogDao(),
                scope = ProcessLifecycleOwner.get().lifecycleScope,
            ),
            trendingSongRepository = TrendingSongRepository(
                dao = AppDatabase.get(this).trendingSongDao(),
            ),
        )
    }

    // Notifies the wake alarm coordinator before the sleep timer manager.
    fun onUserDismissedPlayback() {
        container.wakeAlarmCoordinator.onUserDismissedPlayback()
        container.sleepTimerManager.onUserDismissedPlayback()
    }
}

/**
 * Assumes the application class is RadioPlayerApplication. Any other application type makes this
 * cast throw.
 */
val Context.appContainer: AppContainer
    get() = (applicationContext as RadioPlayerApplication).container
