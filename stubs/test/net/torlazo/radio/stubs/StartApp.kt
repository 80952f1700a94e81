/*
 * The start (README, "Start"): boots the app with Robolectric standing in for the device, against
 * the stand-in server, plays a station, then opens MainActivity and TvActivity (as a television)
 * and saves a screenshot of each under target/screenshots. Not a test: surefire runs it only when
 * named (-Dtest=StartApp).
 */
package net.torlazo.radio.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.time.Duration
import net.torlazo.radio.BuildConfig
import net.torlazo.radio.MainActivity
import net.torlazo.radio.RadioPlayerApplication
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.tv.TvActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

            // A phone's screen (Robolectric's own is 320x470 dp). On the phone the catalog is the
            // Stations tab; a fresh start shows the first-run country setup there, which "Show all
            // countries" completes.
            RuntimeEnvironment.setQualifiers("w411dp-h891dp-port")
            shoot(MainActivity::class.java, "main", "tab_stations", "first_run_show_all")
            // A television's screen: TvActivity is the app's Leanback launcher entry.
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television")
            shoot(TvActivity::class.java, "tv")
        }
    }

    /**
     * Opens [type], taps the elements tagged [taps] that show (each as its click action, the way
     * accessibility does), lets its frames draw, and saves its window as target/screenshots/[name].png.
     */
    private fun shoot(type: Class<out Activity>, name: String, vararg taps: String) {
        val controller = Robolectric.buildActivity(type).setup()
        val view = controller.get().window.decorView
        settle()
        for (tag in taps) {
            val root = composeRoot(view)?.semanticsOwner?.rootSemanticsNode ?: break
            find(root, tag)?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: continue
            settle()
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${type.simpleName} → ${file.path}")
        controller.pause().stop().destroy()
    }

    /** Lets the main looper, and with it the app's frames, run for two seconds. */
    private fun settle() = repeat(40) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(25)
    }

    /** The Compose root (AndroidComposeView) in [view]'s tree. */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    /** The first node under [node] with the test tag [tag]. */
    private fun find(node: SemanticsNode, tag: String): SemanticsNode? =
        node.takeIf { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: node.children.firstNotNullOfOrNull { find(it, tag) }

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
