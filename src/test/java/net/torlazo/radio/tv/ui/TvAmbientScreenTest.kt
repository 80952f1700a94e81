package net.torlazo.radio.tv.ui

import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.tv.TvActivity
import net.torlazo.radio.tv.visualizer.TvVisualizerMetrics
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode
import net.torlazo.radio.tv.visualizer.TvVisualizerPresets
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Ambient mode in TvActivity's shell: auto-start, presets changed by key and by automation, Back. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvAmbientScreenTest {
    private val host = PlaybackHost()

    @get:Rule
    val compose = createEmptyComposeRule()

    private val prefs get() = host.container.userPreferencesRepository

    @After
    fun tearDown() {
        // The preferences store outlives one test: leave ambient mode off for the others.
        runBlocking {
            prefs.setAmbientAutoStartSeconds(0)
            prefs.setVisualizerPresetMode(TvVisualizerPresetMode.MANUAL.name)
        }
        host.close()
    }

    /** Lets the app's main looper and the shell's frames catch up; the looper's clock stays put. */
    private fun settle() = repeat(4) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        compose.mainClock.advanceTimeBy(50)
    }

    private fun presetId() = runBlocking { prefs.preferences.first().visualizerPresetId }

    @Test
    fun autoStartsThenChangesPresetsByAutomationAndKeyAndExitsOnBack() {
        runBlocking {
            prefs.setVisualizerPresetId(TvVisualizerPresets.RETRO_SCOPE)
            prefs.setVisualizerPresetMode(TvVisualizerPresetMode.AUTO.name)
            prefs.setVisualizerAutoChangeSeconds(15)
            prefs.setVisualizerAutomationPool(setOf(TvVisualizerPresets.RETRO_SCOPE, TvVisualizerPresets.INFINITE_GRID))
            prefs.setAmbientAutoStartSeconds(30)
        }
        host.playAndWait("stub-tone-a")
        // The shell opens on the playing station; from here the looper's clock stands still.
        ActivityScenario.launch(TvActivity::class.java)
        settle()

        // 30 s without a key while the station plays locally: ambient mode starts, canvas preset.
        compose.mainClock.advanceTimeBy(31_000)
        compose.mainClock.autoAdvance = false // the visualizer animates without end
        settle()
        compose.onNodeWithContentDescription("Ambient visualizer").assertExists()
        assertEquals("canvas_retro_scope", TvVisualizerMetrics.renderPath)

        // AUTO mode advances through the pool after the 15 s interval, with a fade.
        compose.mainClock.advanceTimeBy(15_000)
        settle()
        compose.onNodeWithText("Auto change").assertExists()
        compose.onNodeWithText("Infinite Grid").assertExists()
        assertEquals(TvVisualizerPresets.INFINITE_GRID, presetId())
        compose.mainClock.advanceTimeBy(1_200)
        assertEquals("canvas_infinite_grid", TvVisualizerMetrics.renderPath)

        // Right steps to the next preset of all; the GL one draws with the canvas fallback here.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionRight) }
        settle()
        compose.onNodeWithText("Solar Flare").assertExists()
        assertEquals(TvVisualizerPresets.SOLAR_FLARE, presetId())
        compose.mainClock.advanceTimeBy(1_200)
        assertEquals(TvVisualizerPresets.NEON_SPECTRUM, TvVisualizerMetrics.activePresetId)

        compose.onRoot().performKeyInput { pressKey(Key.Back) }
        settle()
        compose.onNodeWithContentDescription("Ambient visualizer").assertDoesNotExist()
        compose.onNodeWithContentDescription("Home").assertExists()
    }
}
