/*
 * The start (README, "Start"): boots the app with Robolectric standing in for the device, against
 * the stand-in server, and plays a station. Not a test: surefire runs it only when named
 * (-Dtest=StartApp).
 */
package net.torlazo.radio.stubs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.URI
import java.time.Duration
import net.torlazo.radio.BuildConfig
import net.torlazo.radio.RadioPlayerApplication
import net.torlazo.radio.playback.PlaybackPhase
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // The stand-in listens where the catalog setting (BuildConfig.CATALOG_URL) points.
        val port = URI(BuildConfig.CATALOG_URL).port.takeIf { it > 0 } ?: 80
        StubRadioServer(port).use { server ->
            server.streamTitle = System.getProperty("start.title", "Stub Artist - Stub Title")
            // Robolectric's active network lacks the internet capability a device's has.
            val app = ApplicationProvider.getApplicationContext<RadioPlayerApplication>()
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
            val container = app.container
            println("Start: RadioPlayerApplication up; the stand-in server at ${server.baseUrl}")

            // The Application's connect() binds RadioPlaybackService; the service loads the catalog
            // and refreshes it from the catalog address.
            val catalog = container.stationRepository.catalog
            run("catalog from ${BuildConfig.CATALOG_URL}") { catalog.value.sourceLabel == "remote" }
            println("Catalog (${catalog.value.sourceLabel}): ${catalog.value.stations.joinToString { it.name }}")

            val id = System.getProperty("start.station") ?: catalog.value.stations.first().id
            val playback = container.playbackController
            playback.playStation(container.stationRepository.findById(id)!!)
            run("station playing") { playback.state.value.phase == PlaybackPhase.Playing }
            run("now-playing title") { playback.state.value.nowPlayingTrackTitle != null }
            val state = playback.state.value
            println("Playing: ${state.title} (${state.stationId}), phase ${state.phase}, connected ${state.connected}")
            println("Now playing: ${state.nowPlayingDisplayText}")
            playback.stop()
            run("stopped") { playback.state.value.phase == PlaybackPhase.Stopped }
            println("Stopped: phase ${playback.state.value.phase}")
        }
    }

    /** Runs the main looper's clock in 50 ms steps while the stand-in streams, until [done]. */
    private fun run(what: String, done: () -> Boolean) {
        repeat(600) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        assertTrue("timed out waiting for $what", done())
    }
}
