package net.torlazo.radio.playback

import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import java.io.Closeable
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.AppContainer
import net.torlazo.radio.RadioPlayerApplication
import net.torlazo.radio.data.local.CatalogCacheStore
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.remote.RemoteStationSource
import net.torlazo.radio.stubs.StubRadioServer
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The app as Robolectric hosts it (the real Application, AppContainer and, once bound,
 * RadioPlaybackService) with its catalog taken from the stand-in server: the stand-in's catalog is
 * put in the app's catalog cache, which the repository loads first.
 */
class PlaybackHost : Closeable {
    val server = StubRadioServer()
    val app: RadioPlayerApplication = ApplicationProvider.getApplicationContext()
    val container: AppContainer get() = app.container
    val playback: PlaybackController get() = container.playbackController
    val state: PlaybackUiState get() = playback.state.value

    init {
        // The host's network: Robolectric's active network has no internet capability, which the
        // app would read as offline.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        val stations = runBlocking { RemoteStationSource(OkHttpClient(), server.catalogUrl).fetchCatalog().stations }
        CatalogCacheStore(app.filesDir.resolve("catalog")).write(stations)
        runBlocking {
            container.stationRepository.initialize(refreshRemote = false)
            // The preferences store outlives one test (one DataStore per process): start without
            // favourites.
            val prefs = container.userPreferencesRepository
            prefs.preferences.first().favoriteIds.forEach { prefs.toggleFavorite(it) }
        }
        waitUntil { station("stub-tone-a") != null }
    }

    fun station(id: String): RadioStation? = container.stationRepository.findById(id)

    /**
     * Advances the main looper clock in [stepMs] steps, sleeping [sleepMs] of real time in each so
     * the stand-in's stream keeps up, until [done] holds.
     */
    fun waitUntil(what: String = "condition", steps: Int = 600, stepMs: Long = 50, sleepMs: Long = 40, done: () -> Boolean) {
        repeat(steps) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(sleepMs)
        }
        assertTrue("timed out waiting for $what; state=$state", done())
    }

    fun playAndWait(id: String) {
        playback.playStation(station(id)!!)
        waitUntil("$id playing") { state.phase == PlaybackPhase.Playing && state.stationId == id }
    }

    private val controllers = mutableListOf<MediaController>()

    /** A second controller on the session, as the notification or Android Auto would have. */
    fun sessionController(): MediaController {
        val future = MediaController.Builder(
            app,
            SessionToken(app, ComponentName(app, RadioPlaybackService::class.java)),
        ).buildAsync()
        waitUntil("session controller") { future.isDone }
        return future.get().also { controllers += it }
    }

    override fun close() {
        controllers.forEach { it.release() }
        server.close()
    }
}
