/*
 * Runs the path from playback to Home end to end. A ListeningSessionRecorder watches a playback
 * flow and writes sessions into a file-backed ListeningHistoryRepository. A LocalListeningProfile
 * is derived from them, and HomeSectionComposer builds the Home sections from that profile,
 * favourites, recents and station health. Both clocks are lambdas over local vars, so the test
 * moves time by hand, and the I/O dispatcher runs only when the test scheduler does.
 */
package net.torlazo.radio.home

import java.time.ZoneOffset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.listening.ListeningHistoryRepository
import net.torlazo.radio.home.listening.ListeningSessionRecorder
import net.torlazo.radio.home.profile.LocalListeningProfile
import net.torlazo.radio.home.recommend.HomeRecommendationEngine
import net.torlazo.radio.home.recommend.StationHealthClass
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HomeFromListeningTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun station(id: String, genre: String, cc: String) = RadioStation(
        id = id, name = id, streamUrl = "http://example.invalid/$id", logoUrl = null, homepageUrl = null,
        country = null, countryCode = cc, language = null, tags = emptyList(), codec = null,
        bitrateKbps = null, isCurated = false, category = genre,
    )

    /**
     * Country codes come in mixed case; station "a" has "si".
     */
    private val catalog = listOf(
        station("a", "Jazz", "si"), station("b", "Jazz", "SI"), station("c", "Rock", "AT"),
        station("d", "Jazz", "SI"), station("e", "Jazz", "SI"),
    )

    @Test
    fun recordsListeningSessionsAndComposesHomeFromThem() = runTest {
        var wall = 1_709_751_600_000L // Wednesday 19:00 UTC
        var elapsed = 0L
        val dir = tmp.newFolder("listening")
        // Tied to the test scheduler, file writes happen only inside runCurrent, which keeps the
        // order deterministic.
        val io = StandardTestDispatcher(testScheduler)
        val history = ListeningHistoryRepository.create(dir, { wall }, io)
        // The recorder collects in backgroundScope, which runTest cancels at the end.
        val recorder = ListeningSessionRecorder(history, backgroundScope, { wall }, { elapsed })
        val playback = MutableStateFlow(PlaybackUiState())
        recorder.bindCatalog(MutableStateFlow(CatalogSnapshot(catalog, CatalogStatus.Ready, "test")))
        recorder.bindPlayback(playback, MutableStateFlow(true))
        // This lets the recorder start collecting before the first playback change.
        testScheduler.runCurrent()

        // Each pass starts playing a station, then moves both clocks forward by its ms. That ms
        // becomes the listened time of the session closed by the next switch. The pattern is five
        // 5-minute plays of a and b, then 3 seconds of c.
        for ((id, ms) in listOf("a" to 300_000L, "b" to 300_000L, "a" to 300_000L, "b" to 300_000L, "a" to 300_000L, "c" to 3_000L)) {
            playback.value = PlaybackUiState(stationId = id, phase = PlaybackPhase.Playing, isPlaying = true)
            testScheduler.runCurrent()
            wall += ms
            elapsed += ms
        }
        // The Stopped state closes c's session, and the 3-second session is still recorded.
        playback.value = PlaybackUiState(stationId = "c", phase = PlaybackPhase.Stopped)
        testScheduler.runCurrent()

        val sessions = history.history.value
        assertEquals(listOf("a", "b", "a", "b", "a", "c"), sessions.map { it.stationId })
        // Category "Jazz" is stored as the genre "jazz", and countryCode "si" as "SI".
        assertEquals(setOf("jazz"), sessions.first().genres)
        assertEquals("SI", sessions.first().countryCode)

        // A second repository over the same folder must be initialize()d before its history
        // matches what was written.
        val reopened = ListeningHistoryRepository.create(dir, { wall }, io)
        reopened.initialize()
        assertEquals(sessions, reopened.history.value)

        val profile = LocalListeningProfile.derive(sessions, wall, zoneId = ZoneOffset.UTC)
        // Recents include "gone", which is not in the catalog, and healthOf marks only "d" as BAD.
        fun compose(personalized: Boolean, nowPlaying: String? = null) = HomeSectionComposer(HomeRecommendationEngine(nowMs = { wall })).compose(
            nowPlayingId = nowPlaying, isPlaying = false, lastStationId = "c", favoriteIds = listOf("b"),
            recentIds = listOf("c", "a", "gone"), quickStationIds = emptyList(), scopedCatalog = catalog,
            fullCatalogIds = catalog.map { it.id }.toSet(), profile = profile,
            timeContext = TimeContext.at(wall, ZoneOffset.UTC), personalizationEnabled = personalized,
            healthOf = { if (it == "d") StationHealthClass.BAD else StationHealthClass.OK },
        )

        val home = compose(personalized = true)
        // With personalisation on, Home has these seven sections in this order, including the
        // evening context, jazz genre and SI country sections.
        assertEquals(
            listOf("sec_continue", "sec_favorites", "sec_recent", "sec_for_you", "sec_context_evening", "sec_genre_jazz", "sec_country_SI"),
            home.map { it.id },
        )
        // The recent section keeps the recents' order and drops "gone".
        assertEquals(listOf("c", "a"), home[2].stationIds)
        // The favourite leads; "d" is left out for its bad health, "e" comes in on taste alone.
        assertEquals(listOf("b", "a", "e"), home[3].stationIds)
        // With personalisation off, no adaptive section remains except those of type DISCOVERY.
        assertFalse(compose(personalized = false).any { it.type.isAdaptive && it.type != HomeSectionType.DISCOVERY })
        // Paused on the last station, Home still offers it to continue.
        assertEquals(home.first(), compose(personalized = true, nowPlaying = "c").first())
    }
}
