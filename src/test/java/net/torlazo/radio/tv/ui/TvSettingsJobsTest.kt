/*
 * Drives the TV shell's Settings tab the way a remote does, through the focus, D-pad, scroll and
 * Back helpers inherited from TvShellTest, and checks each result where it lands: the user
 * preferences store, the sleep timer state, the app locales, WorkManager's database, the TV
 * provider's preview programs, or the rendered pixels. Store writes finish asynchronously, so
 * every check polls with host.waitUntil, and settle() follows a successful wait so the UI
 * recomposes before the next key. Tests that change shared state, such as the country filter or
 * the app locales, put it back before they end.
 */
package net.torlazo.radio.tv.ui

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.tv.TvContract
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.core.os.LocaleListCompat
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.stubs.StubTvProvider
import net.torlazo.radio.tv.home.TvHomeIdentity
import net.torlazo.radio.tv.home.TvHomeSyncScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystem

/**
 * The TV app's settings jobs: number presets, station countries, the settings rows, hidden
 * home-screen suggestions, and display dimming.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvSettingsJobsTest : TvShellTest() {
    /**
     * A getter, so every use reads the repository from the current host's container.
     */
    private val prefs get() = host.container.userPreferencesRepository

    /**
     * Snapshot of the preferences: blocks the calling thread until the flow emits its first value,
     * so it can be polled inside waitUntil.
     */
    private fun stored() = runBlocking { prefs.preferences.first() }

    @Test
    fun presetsScreenAssignsAndRemovesPresets() {
        // Removes every stored preset first, so row 1 starts as "Not assigned" and the final check
        // can expect an empty map.
        runBlocking { stored().numberPresets.keys.forEach { prefs.removeNumberPreset(it) } }
        // The assign action takes the playing station, so this is what makes the expected map {1
        // to "stub-tone-a"}.
        select("stub-tone-a")
        openTab("Settings")
        scrollTo(hasContentDescription("Number presets"))
        enter("Number presets")
        // The action sheet opens on Cancel; the action above it assigns the playing station.
        enter("Preset 1: Not assigned")
        // Up moves from Cancel to the assign action, and center activates it.
        press(Key.DirectionUp)
        press(Key.DirectionCenter)
        // Equality with a one-entry map also fails if any other preset is stored.
        host.waitUntil("preset assigned") { stored().numberPresets == mapOf(1 to "stub-tone-a") }
        settle()
        // Once assigned, the same row's description carries the station name. This test expects
        // the action above Cancel to remove the preset now.
        enter("Preset 1: Stub Tone A")
        press(Key.DirectionUp)
        press(Key.DirectionCenter)
        host.waitUntil("preset removed") { stored().numberPresets.isEmpty() }
    }

    @Test
    fun stationCountriesNarrowTheCatalog() {
        openTab("Settings")
        // The row's description joins its label and its current value, here the unfiltered state.
        enter("Station countries, All countries")
        compose.onNodeWithContentDescription("All countries").assertIsOn()
        // Choosing one country is expected to switch the "All countries" toggle off.
        enter("Slovenia")
        compose.onNodeWithContentDescription("All countries").assertIsOff()
        scrollTo(hasContentDescription("Apply"))
        enter("Apply")
        try {
            // Slovenia is expected to be stored as mode SELECTED with exactly the code "SI".
            host.waitUntil("countries applied") { stored().stationCountryPreferences.let { it.mode == CountryFilterMode.SELECTED && it.selectedCountries == setOf("SI") } }
            settle()
            // The row's value now reports the count of chosen countries instead of "All
            // countries".
            compose.onNodeWithContentDescription("Station countries, 1 countries").assertExists()
        } finally {
            // Runs even when an assertion above fails, so the filter is always left at all
            // countries with no selection.
            runBlocking { prefs.applyStationCountryPreferences(StationCountryPreferences.of(CountryFilterMode.ALL, emptySet())) }
        }
    }

    @Test
    fun settingsRowsRunTheirActions() {
        openTab("Settings")
        // Each press moves the sleep timer to the next length; past the longest it is off again.
        enter("Sleep timer, Off")
        // Each pass waits for the current length and then presses for the next one. Entering the
        // row gives 15, four presses walk it to 90, and the fifth press, made after 90 is reached,
        // turns the timer off.
        for (minutes in listOf(15, 30, 45, 60, 90)) {
            host.waitUntil("sleep $minutes") { host.container.sleepTimerManager.state.value.selectedPresetMinutes == minutes }
            settle()
            press(Key.DirectionCenter)
        }
        // waitFor polls until the row's description reads Off again.
        waitFor(hasContentDescription("Sleep timer, Off"))
        // The language row cycles the app's locales (the activity is recreated with them on a device).
        enter("Language", substring = true)
        // A single press of the language row is expected to leave the app locales at exactly "en".
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Clears the app locales again, so later steps and tests run with the default locale.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        scrollTo(hasContentDescription("Reset listening profile", substring = true))
        enter("Reset listening profile", substring = true)
        // After the reset runs, the row's description gains the confirmation text.
        compose.onNodeWithContentDescription("Reset listening profile, Listening profile reset").assertExists()
        // A group opens as a sub-list; Back returns to the list.
        scrollTo(hasContentDescription("Visualizer"))
        enter("Visualizer")
        // A row from inside the Visualizer group, which proves the sub-list is showing.
        compose.onNodeWithContentDescription("Ambient mode, Never").assertExists()
        back()
        // The top list is back when its first row shows again.
        waitFor(hasContentDescription("Sleep timer, Off"))
    }

    @Test
    fun showingHiddenSuggestionsPutsThemBackOnTheChannel() {
        // A television: the stand-in TV provider, and WorkManager as its startup initializer sets it up.
        val app = host.app
        // Registers StubTvProvider under TvContract.AUTHORITY, so the channel writes and the final
        // query both reach it.
        Robolectric.setupContentProvider(StubTvProvider::class.java, TvContract.AUTHORITY)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // The clock reads Robolectric's shadowed time, so WorkManager's delays advance only when
        // the looper is idled forward.
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).setClock { ShadowSystem.currentTimeMillis() }.build()
        // Installs this instance as the one WorkManagerImpl.getInstance returns, which is the one
        // queried below.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config))
        // Hides stub-tone-b by storing its suppression key, which gives the reset something to
        // restore.
        runBlocking { prefs.addTvHomeSuppression(TvHomeIdentity.suppressionKey("stub-tone-b")) }
        openTab("Settings")
        scrollTo(hasContentDescription("Show hidden suggestions again"))
        enter("Show hidden suggestions again")
        // The reset schedules a sync for itself; run past its delay.
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        val reasons = {
            runBlocking(Dispatchers.IO) { specs.getAllWorkSpecIds().map { specs.getWorkSpec(it)!!.input.getString(TvHomeSyncScheduler.KEY_REASON) } }
        }
        // Expects exactly one enqueued spec, carrying the reset reason. Any other stored work
        // makes this wait fail.
        host.waitUntil("sync enqueued") { reasons() == listOf(TvHomeSyncScheduler.REASON_RESET_SUPPRESSION) }
        // Moves 12 s of looper time forward so the delayed sync becomes due and runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        host.waitUntil("Stub Tone B back on the channel") {
            // Reads the title column of every preview program. generateSequence stops at the first
            // false moveToNext, and use closes the cursor.
            val titles = app.contentResolver.query(TvContract.PreviewPrograms.CONTENT_URI, arrayOf(TvContract.PreviewPrograms.COLUMN_TITLE), null, null, null)!!
            titles.use { c -> generateSequence { c.takeIf { it.moveToNext() }?.getString(0) }.toList() }.contains("Stub Tone B")
        }
    }

    /** Summed brightness of the window's pixels left of [splitX] (the rail) and right of it (the screen). */
    private fun brightness(splitX: Int): Pair<Long, Long> {
        val view = compose.activity.window.decorView
        // Draws the full decor view into a bitmap on the UI thread, then sums red, green and blue
        // for each pixel. One pure white pixel adds 765.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        var rail = 0L
        var screen = 0L
        // The sums are Long because an Int would overflow on a window of about 2.8 million bright
        // pixels.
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
        // Every pixel up to one past the Home rail button's right edge counts as rail. The rest
        // counts as screen.
        val split = compose.onNodeWithContentDescription("Home").fetchSemanticsNode().boundsInRoot.right.toInt() + 1
        val (rail, screen) = brightness(split)
        // After 45 s without a key the chrome (rail) dims; the screen's content stays.
        compose.mainClock.advanceTimeBy(41_000)
        settle()
        val (idleRail, idleScreen) = brightness(split)
        // The rail must lose more than 20% of its brightness, while the screen stays within 5% of
        // its earlier sum.
        assertTrue("rail $rail → $idleRail", idleRail < rail * 0.8)
        assertEquals(screen.toDouble(), idleScreen.toDouble(), screen * 0.05)
        // After 180 s the content dims too.
        compose.mainClock.advanceTimeBy(135_000)
        settle()
        val (deepRail, deepScreen) = brightness(split)
        assertTrue("rail $idleRail → $deepRail", deepRail < idleRail)
        // The screen must now be more than 20% darker than its first reading.
        assertTrue("screen $screen → $deepScreen", deepScreen < screen * 0.8)
    }
}
