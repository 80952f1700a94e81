package net.torlazo.radio.tv.ui

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.tv.TvActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** TvActivity's shell driven by remote keys: number presets saved, played and replaced. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvAppTest {
    private val host = PlaybackHost()

    @get:Rule
    val compose = createAndroidComposeRule<TvActivity>()

    @After
    fun tearDown() = host.close()

    /** Lets the app's main looper and the shell's frames catch up. */
    private fun settle() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.mainClock.advanceTimeBy(50)
    }

    private fun hold(key: Key) {
        compose.onRoot().performKeyInput { keyDown(key) }
        compose.mainClock.advanceTimeBy(900)
        compose.onRoot().performKeyInput { keyUp(key) }
        settle()
    }

    /** Starts [id] and waits until playback reports it (not until the stream plays). */
    private fun select(id: String) {
        host.playback.playStation(host.station(id)!!)
        host.waitUntil("$id selected") { host.state.stationId == id }
        settle()
    }

    private fun presets() = runBlocking { host.container.userPreferencesRepository.preferences.first().numberPresets }

    @Test
    fun digitKeysSavePlayAndReplacePresets() {
        select("stub-tone-a")

        // Holding 2 saves the playing station; holding it again only says so.
        hold(Key.Two)
        compose.onNodeWithText("Preset saved").assertExists()
        host.waitUntil("preset saved") { presets() == mapOf(2 to "stub-tone-a") }
        hold(Key.Two)
        compose.onNodeWithText("Already saved to this preset").assertExists()

        // A short press plays the preset and opens the player; an empty preset says so.
        select("stub-tone-b")
        compose.onRoot().performKeyInput { pressKey(Key.Two) }
        host.waitUntil("preset 2 selected") { host.state.stationId == "stub-tone-a" }
        settle()
        compose.onNodeWithContentDescription("Ambient mode").assertExists()
        compose.onRoot().performKeyInput { pressKey(Key.Five) }
        settle()
        compose.onNodeWithText("Empty").assertExists()

        // Holding 2 while another station plays asks before replacing it.
        select("stub-tone-c")
        hold(Key.Two)
        compose.onNodeWithText("Replace preset?").assertExists()
        compose.onNodeWithText("Replace").performClick()
        host.waitUntil("preset replaced") { presets() == mapOf(2 to "stub-tone-c") }
        assertEquals("stub-tone-c", presets()[2])
    }
}
