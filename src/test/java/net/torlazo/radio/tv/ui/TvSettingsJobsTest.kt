package net.torlazo.radio.tv.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The TV app's settings jobs: number presets, station countries, the settings rows, and display dimming. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvSettingsJobsTest : TvShellTest() {
    private val prefs get() = host.container.userPreferencesRepository

    private fun stored() = runBlocking { prefs.preferences.first() }

    @Test
    fun presetsScreenAssignsAndRemovesPresets() {
        runBlocking { stored().numberPresets.keys.forEach { prefs.removeNumberPreset(it) } }
        select("stub-tone-a")
        openTab("Settings")
        scrollTo(hasContentDescription("Number presets"))
        enter("Number presets")
        // The action sheet opens on Cancel; the action above it assigns the playing station.
        enter("Preset 1: Not assigned")
        press(Key.DirectionUp)
        press(Key.DirectionCenter)
        host.waitUntil("preset assigned") { stored().numberPresets == mapOf(1 to "stub-tone-a") }
        settle()
        enter("Preset 1: Stub Tone A")
        press(Key.DirectionUp)
        press(Key.DirectionCenter)
        host.waitUntil("preset removed") { stored().numberPresets.isEmpty() }
    }

    @Test
    fun stationCountriesNarrowTheCatalog() {
        openTab("Settings")
        enter("Station countries, All countries")
        compose.onNodeWithContentDescription("All countries").assertIsOn()
        enter("Slovenia")
        compose.onNodeWithContentDescription("All countries").assertIsOff()
        scrollTo(hasContentDescription("Apply"))
        enter("Apply")
        try {
            host.waitUntil("countries applied") { stored().stationCountryPreferences.let { it.mode == CountryFilterMode.SELECTED && it.selectedCountries == setOf("SI") } }
            settle()
            compose.onNodeWithContentDescription("Station countries, 1 countries").assertExists()
        } finally {
            runBlocking { prefs.applyStationCountryPreferences(StationCountryPreferences.of(CountryFilterMode.ALL, emptySet())) }
        }
    }

    @Test
    fun settingsRowsRunTheirActions() {
        openTab("Settings")
        // Each press moves the sleep timer to the next length; past the longest it is off again.
        enter("Sleep timer, Off")
        for (minutes in listOf(15, 30, 45, 60, 90)) {
            host.waitUntil("sleep $minutes") { host.container.sleepTimerManager.state.value.selectedPresetMinutes == minutes }
            settle()
            press(Key.DirectionCenter)
        }
        waitFor(hasContentDescription("Sleep timer, Off"))
        // The language row cycles the app's locales (the activity is recreated with them on a device).
        enter("Language", substring = true)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        scrollTo(hasContentDescription("Reset listening profile", substring = true))
        enter("Reset listening profile", substring = true)
        compose.onNodeWithContentDescription("Reset listening profile, Listening profile reset").assertExists()
        // A group opens as a sub-list; Back returns to the list.
        scrollTo(hasContentDescription("Visualizer"))
        enter("Visualizer")
        compose.onNodeWithContentDescription("Ambient mode, Never").assertExists()
        back()
        waitFor(hasContentDescription("Sleep timer, Off"))
    }

    /** Summed brightness of the window's pixels left of [splitX] (the rail) and right of it (the screen). */
    private fun brightness(splitX: Int): Pair<Long, Long> {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        var rail = 0L
        var screen = 0L
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val p = bitmap.getPixel(x, y)
            val b = (Color.red(p) + Color.green(p) + Color.blue(p)).toLong()
            if (x < splitX) rail += b else screen += b
        }
        return rail to screen
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun displayDimsWhenIdle() {
        // Past the rail's tooltip.
        compose.mainClock.advanceTimeBy(5_000)
        settle()
        val split = compose.onNodeWithContentDescription("Home").fetchSemanticsNode().boundsInRoot.right.toInt() + 1
        val (rail, screen) = brightness(split)
        // After 45 s without a key the chrome (rail) dims; the screen's content stays.
        compose.mainClock.advanceTimeBy(41_000)
        settle()
        val (idleRail, idleScreen) = brightness(split)
        assertTrue("rail $rail → $idleRail", idleRail < rail * 0.8)
        assertEquals(screen.toDouble(), idleScreen.toDouble(), screen * 0.05)
        // After 180 s the content dims too.
        compose.mainClock.advanceTimeBy(135_000)
        settle()
        val (deepRail, deepScreen) = brightness(split)
        assertTrue("rail $idleRail → $deepRail", deepRail < idleRail)
        assertTrue("screen $screen → $deepScreen", deepScreen < screen * 0.8)
    }
}
