/*
 * Drives one station through the full transport cycle on a Robolectric-hosted PlaybackHost: play,
 * pause, resume, skip forward and back through the media session, stop, then retry. Commands go
 * through host.playback or a session controller, and every check reads host.state, waiting for
 * each change to show before the next command is sent.
 */
package net.torlazo.radio.playback

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val host = PlaybackHost()
    /**
     * All three ids are favourited first, and the test expects the skip order to follow this list,
     * so next from A is B and previous returns to A.
     */
    private val stations = listOf("stub-tone-a", "stub-tone-b", "stub-tone-c")

    @After
    fun tearDown() = host.close()

    @Test
    fun playsPausesResumesSkipsStopsAndRetriesAStation() {
        // The skip queue is the favourites when there are any (else the recents, else the catalog).
        runBlocking { stations.forEach { host.container.userPreferencesRepository.toggleFavorite(it) } }
        host.playAndWait("stub-tone-a")
        assertEquals("Stub Tone A", host.state.title)

        host.playback.pause()
        host.waitUntil("paused") { host.state.phase == PlaybackPhase.Paused && !host.state.isPlaying }
        host.playback.play()
        host.waitUntil("resumed") { host.state.phase == PlaybackPhase.Playing }

        // Skips go through the session, as from the notification, a headset or Android Auto.
        val session = host.sessionController()
        session.seekToNext()
        host.waitUntil("skipped to B") { host.state.stationId == "stub-tone-b" && host.state.isPlaying }
        session.seekToPrevious()
        host.waitUntil("skipped back to A") { host.state.stationId == "stub-tone-a" && host.state.isPlaying }

        host.playback.stop()
        host.waitUntil("stopped") { host.state.phase == PlaybackPhase.Stopped }
        // Stop leaves the user intent at Stopped, yet retry still restarts playback from there.
        assertEquals(UserPlaybackIntent.Stopped, host.state.userIntent)
        host.playback.retry()
        host.waitUntil("playing after retry") { host.state.phase == PlaybackPhase.Playing }
    }
}
