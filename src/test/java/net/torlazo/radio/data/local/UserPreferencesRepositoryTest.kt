/*
 * Exercises UserPreferencesRepository against a real Preferences DataStore file, checking how each
 * setter trims, clamps or rejects input and what the preferences flows report afterwards. Each
 * test builds its own repository over a fresh file, and the scope that owns the DataStore is
 * cancelled after every test.
 */
package net.torlazo.radio.data.local

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.DayOfWeek
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.alarm.WakeAlarmMode
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.country.CountryFilterMode
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.model.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failed DataStore job from cancelling the scope. The scope is
     * cancelled in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The nanoTime suffix gives every test instance its own file, since DataStore allows only one
     * active instance per file in a process.
     */
    private val file = File(context.filesDir, "datastore/test_${System.nanoTime()}.preferences_pb")

    /**
     * maxRecents defaults to the repository constant and is lowered only by the capping test.
     */
    private fun repository(maxRecents: Int = UserPreferencesRepository.MAX_RECENTS) = UserPreferencesRepository(
        PreferenceDataStoreFactory.create(scope = scope) { file },
        maxRecents,
    )

    @After
    fun tearDown() = scope.cancel()

    private fun station(id: String) = RadioStation(id, "Station $id", "http://s.invalid/$id", null, null, null, null, null, emptyList(), null, null, false)

    @Test
    fun storesFavoritesRecentsAndSettings() = runBlocking {
        val repo = repository()
        // Toggling "a" twice leaves it out, so only "b" remains a favourite.
        repo.toggleFavorite("a")
        repo.setFavorite("b", true)
        repo.toggleFavorite("a")
        repo.selectStation("x")
        repo.selectStation("y")
        // Selecting null changes neither the selection nor the recents; the asserts below still
        // see "y" selected and only y and x in recents.
        repo.selectStation(null)
        // The preset id is trimmed to "y", and slot 12 is not stored at all.
        repo.setNumberPreset(3, " y ")
        repo.setNumberPreset(12, "z")
        repo.setBrowseSortMode(StationSortMode.NameDesc)
        repo.setSleepTimerDeadline(5_000L)
        repo.setVisualizerAutoChangeSeconds(30)
        // The preset mode is trimmed to "bars" before it is stored.
        repo.setVisualizerPresetMode(" bars ")
        repo.toggleVisualizerFavorite("v1")
        // The hour 30 is stored as 23, as the getWakeAlarmConfig check shows.
        repo.setWakeAlarmConfig(WakeAlarmConfig(enabled = true, mode = WakeAlarmMode.Weekly, hour = 30, weekdays = setOf(DayOfWeek.MONDAY), stationId = "x"))

        val prefs = repo.preferences.first()
        assertEquals(setOf("b"), prefs.favoriteIds)
        assertEquals(listOf("y", "x"), prefs.recentIds)
        assertEquals("y", prefs.selectedStationId)
        assertEquals(mapOf(3 to "y"), prefs.numberPresets)
        assertEquals(StationSortMode.NameDesc, prefs.browseSortMode)
        assertEquals(5_000L, repo.sleepTimerDeadlineEpochMs.first())
        assertEquals(30, prefs.visualizerAutoChangeSeconds)
        assertEquals("bars", prefs.visualizerPresetMode)
        assertEquals(setOf("v1"), prefs.visualizerFavoriteIds)
        assertEquals(WakeAlarmConfig(enabled = true, mode = WakeAlarmMode.Weekly, hour = 23, weekdays = setOf(DayOfWeek.MONDAY), stationId = "x"), repo.getWakeAlarmConfig())

        // resolveAvailable keeps only ids present in the given map. Favourite "b" and recent "x"
        // survive, while recent "y" is dropped. The selection "y" is absent from the map and
        // resolves to null.
        val resolved = repo.resolveAvailable(prefs, mapOf("x" to station("x"), "b" to station("b")))
        assertEquals(listOf("b"), resolved.favorites.map { it.id })
        assertEquals(listOf("x"), resolved.recentStations.map { it.id })
        assertNull(resolved.selected)

        repo.clearSleepTimerDeadline()
        // The sleep timer is cleared, so its flow emits null. A visualizer period of 7 does not
        // stick and reads back as 60, not 7 and not the earlier 30.
        repo.setVisualizerAutoChangeSeconds(7)
        assertNull(repo.sleepTimerDeadlineEpochMs.first())
        assertEquals(60, repo.preferences.first().visualizerAutoChangeSeconds)
    }

    @Test
    fun recentsAreCappedAndMostRecentFirst() = runBlocking {
        val repo = repository(maxRecents = 3)
        // Trace with cap 3: [a] → [b,a] → [c,b,a] → [d,c,b], where "a" falls off. Selecting "b"
        // again moves it to the front without a duplicate: [b,d,c].
        for (id in listOf("a", "b", "c", "d", "b")) repo.selectStation(id)
        assertEquals(listOf("b", "d", "c"), repo.preferences.first().recentIds)
        repo.clearRecentStations()
        assertEquals(emptyList<String>(), repo.preferences.first().recentIds)
    }

    @Test
    fun browseSetsMigrateLegacyKeysAndReset() = runBlocking {
        val repo = repository()
        // The single-category setter trims its value and writes into the category set, and the
        // legacy browseCategoryKey reads null afterwards.
        repo.setBrowseCategory(" rock ")
        assertEquals(setOf("rock"), repo.preferences.first().browseCategoryKeys)
        repo.toggleBrowseCategory("jazz")
        repo.toggleBrowseCodec("MP3")
        // The second toggle of "MP3" removes the codec again.
        repo.toggleBrowseCodec("MP3")
        // Blank entries are dropped and the rest are trimmed.
        repo.setBrowseLanguages(setOf(" en ", ""))
        var prefs = repo.preferences.first()
        assertNull(prefs.browseCategoryKey)
        assertEquals(setOf("rock", "jazz"), prefs.browseCategoryKeys)
        assertEquals(emptySet<String>(), prefs.browseCodecKeys)
        assertEquals(setOf("en"), prefs.browseLanguageKeys)

        // Country codes are uppercased and blank ones dropped.
        repo.setBrowseCountries(setOf("si", " "))
        assertEquals(setOf("SI"), repo.preferences.first().browseCountryCodes)
        repo.resetBrowseFilters()
        prefs = repo.preferences.first()
        // The reset returns every field to its UserPreferences() default except the country
        // onboarding flag, which survives.
        assertEquals(UserPreferences().copy(stationCountryOnboardingCompleted = prefs.stationCountryOnboardingCompleted), prefs)
    }

    @Test
    fun countryScopeAndOnboarding() = runBlocking {
        val repo = repository()
        // A fresh store reports UNKNOWN, and only the migration call moves it to PENDING.
        assertEquals(StationCountryOnboardingState.UNKNOWN, repo.stationCountryOnboardingState.first())
        repo.ensureStationCountryOnboardingMigration()
        assertEquals(StationCountryOnboardingState.PENDING, repo.stationCountryOnboardingState.first())

        // SELECTED without a selection falls back to ALL.
        repo.setStationCountryMode(CountryFilterMode.SELECTED)
        assertEquals(StationCountryPreferences.DEFAULT, repo.stationCountryPreferences.first())
        // Only "AT" survives out of "at", "XX" and "ZZ".
        repo.setStationCountrySelection(setOf("at", "XX", "ZZ"))
        repo.setStationCountryMode(CountryFilterMode.SELECTED)
        assertEquals(StationCountryPreferences(CountryFilterMode.SELECTED, setOf("AT")), repo.stationCountryPreferences.first())
        // Choosing SELECTED with a non-empty selection also marks onboarding COMPLETED.
        assertEquals(StationCountryOnboardingState.COMPLETED, repo.stationCountryOnboardingState.first())

        // Completing onboarding with mode ALL sets the completed flag and still keeps the country
        // selection.
        repo.completeStationCountryOnboarding(StationCountryPreferences(CountryFilterMode.ALL, setOf("AT")))
        assertEquals(true, repo.preferences.first().stationCountryOnboardingCompleted)
        assertEquals(setOf("AT"), repo.stationCountryPreferences.first().selectedCountries)

        // Suppressed program ids are trimmed, and a blank id adds nothing.
        repo.addTvHomeSuppression(" p1 ")
        repo.addTvHomeSuppression(" ")
        assertEquals(setOf("p1"), repo.tvHomeSuppressedPrograms.first())
        repo.clearTvHomeSuppression()
        assertEquals(emptySet<String>(), repo.tvHomeSuppressedPrograms.first())
    }
}
