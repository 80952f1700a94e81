/*
 * Exercises the recently-played history: a repository bound to a now-playing flow records each new
 * track, saves it through the file store, and a fresh repository on the same folder reads it back.
 * The test dispatcher runs nothing until scheduler.runCurrent(), so each state change is followed
 * by runCurrent before asserting. The second test expects a corrupt file, or a store pointed at a
 * plain file, to give empty loads and a false save instead of an exception.
 */
package net.torlazo.radio.data

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import net.torlazo.radio.data.local.RecentlyPlayedStore
import net.torlazo.radio.playback.nowplaying.NowPlayingMetadata
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome
import net.torlazo.radio.playback.nowplaying.NowPlayingSource
import net.torlazo.radio.playback.nowplaying.NowPlayingState
import net.torlazo.radio.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RecentlyPlayedRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    private val scheduler = TestCoroutineScheduler()
    /**
     * Clock moved by hand so each track gets a different received time.
     */
    private val clock = object : Clock { var now = 1_000_000L; override fun nowMs() = now }

    /**
     * Only changeId, artist and title vary; the test relies on changeId to tell a new track from a
     * repeat.
     */
    private fun track(changeId: Int, artist: String?, title: String) = NowPlayingState(
        metadata = NowPlayingMetadata(
            stationId = "s1", stationName = "Radio One", raw = title, artist = artist, title = title,
            source = NowPlayingSource.ICY, receivedAtMs = clock.now,
            fingerprint = NowPlayingMetadata.fingerprintOf("s1", artist, title, null), isTrackLike = true,
        ),
        lastTrack = null, pendingSince = null, trackChangeId = changeId, lastOutcome = NowPlayingOutcome.NEW_TRACK,
    )

    @Test
    fun recordsNewTracksFromNowPlayingAndKeepsThemForTheNextStart() {
        val dir = tmp.newFolder("history")
        val repo = RecentlyPlayedRepository(RecentlyPlayedStore(dir), clock, StandardTestDispatcher(scheduler))
        val nowPlaying = MutableStateFlow(NowPlayingState.initial())
        repo.initialize()
        repo.bind(nowPlaying)
        scheduler.runCurrent()

        // Tab and newline stay in artist and title, and the reopened history must still equal this
        // one, so they have to survive the store's round trip.
        nowPlaying.value = track(1, "Artist\tA", "Song\nOne")
        scheduler.runCurrent()
        // A second emission that differs only in pendingSince is expected not to add a second
        // entry.
        nowPlaying.value = track(1, "Artist\tA", "Song\nOne").copy(pendingSince = 5L) // same change id
        scheduler.runCurrent()
        clock.now += 200_000L
        nowPlaying.value = track(2, null, "Jingle")
        scheduler.runCurrent()

        // Newest first; a track without an artist shows only its title, otherwise "artist —
        // title".
        assertEquals(listOf("Jingle", "Artist\tA — Song\nOne"), repo.history.value.map { it.displayText() })

        // A second repository on the same folder plays the part of the next start.
        val reopened = RecentlyPlayedRepository(RecentlyPlayedStore(dir), clock, StandardTestDispatcher(scheduler))
        reopened.initialize()
        scheduler.runCurrent()
        assertEquals(repo.history.value, reopened.history.value)

        // A track that arrives before the start's load has run is added to the stored history.
        val early = RecentlyPlayedRepository(RecentlyPlayedStore(dir), clock, StandardTestDispatcher(scheduler))
        // The clock moves on so the early track is timed after Jingle.
        clock.now += 200_000L
        // bind runs before initialize, so the track is seen before the stored history is loaded;
        // the expected list holds both, newest first, and the last assert shows the merged list
        // was also saved.
        early.bind(MutableStateFlow(track(3, null, "Early")))
        early.initialize()
        scheduler.runCurrent()
        assertEquals(listOf("Early", "Jingle", "Artist\tA — Song\nOne"), early.history.value.map { it.displayText() })
        assertEquals(early.history.value, RecentlyPlayedStore(dir).load())
    }

    @Test
    fun corruptOrUnwritableFileNeverBreaksTheStore() {
        val dir = tmp.newFolder("corrupt")
        // Two malformed lines; load is expected to drop both and return an empty list.
        File(dir, "recently_played.v1.tsv").writeText("not\ta\trecord\nx\t\\q\n")
        val store = RecentlyPlayedStore(dir)
        assertTrue(store.load().isEmpty())

        // A file stands where the store expects a folder: save reports false and load returns
        // empty rather than throwing.
        val blocked = RecentlyPlayedStore(tmp.newFile("not-a-dir"))
        assertFalse(blocked.save(emptyList()))
        assertTrue(blocked.load().isEmpty())
    }
}
