package net.torlazo.radio.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** TvActivity's shell driven by remote keys: number presets saved, played and replaced. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvAppTest : TvShellTest() {
    private fun hold(key: Key) {
        compose.onRoot().performKeyInput { keyDown(key) }
        compose.mainClock.advanceTimeBy(900)
        compose.onRoot().performKeyInput { keyUp(key) }
        settle()
    }

    private fun presets() = runBlocking { host.container.userPreferencesRepository.preferences.first().numberPresets }

    @Test
    fun digitKeysSavePlayAndReplacePresets() {
        // The preferences store outlives one test: start without presets.
        runBlocking { presets().keys.forEach { host.container.userPreferencesRepository.removeNumberPreset(it) } }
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
        // The 2 released while the dialog was open is not held: after Cancel, holding it asks again.
        compose.onNodeWithText("Cancel").performClick()
        hold(Key.Two)
        compose.onNodeWithText("Replace").performClick()
        host.waitUntil("preset replaced") { presets() == mapOf(2 to "stub-tone-c") }
    }
}
