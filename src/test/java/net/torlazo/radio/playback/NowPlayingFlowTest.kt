/*
 * Runs the real app under Robolectric through PlaybackHost, with the test server sending ICY
 * stream titles. It follows one title into the UI state, the now-playing state, the media session
 * seen by a second controller and the recently played history. A second test switches stations and
 * checks that the new station's history never carries the old station's track.
 */
package net.torlazo.radio.playback

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NowPlayingFlowTest {
    /**
     * Each test instance gets its own host, and tearDown releases its controllers and server.
     */
    private val host = PlaybackHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun icyTitleReachesNowPlayingTheUiTheSessionAndRecentlyPlayed() {
        // The title is split at " - " into artist and track.
        host.server.streamTitle = "Nina Simone - Feeling Good"
        host.playAndWait("stub-tone-a")
        // Metadata arrives asynchronously, so waitUntil keeps advancing the main looper until the
        // title shows up.
        host.waitUntil("ICY title in the UI state") { host.state.nowPlayingTrackTitle == "Feeling Good" }
        assertEquals("Nina Simone", host.state.nowPlayingTrackArtist)
        val now = host.playback.nowPlayingState.value.metadata
        assertEquals("Nina Simone" to "Feeling Good", now.artist to now.title)

        // What the notification, lock screen and Android Auto read: the track, with the station
        // in its own slot.
        val session = host.sessionController()
        host.waitUntil("session metadata") { session.mediaMetadata.title?.toString() == "Feeling Good" }
        assertEquals("Nina Simone", session.mediaMetadata.artist?.toString())
        // The station name stays in the session's station field, apart from the track.
        assertEquals("Stub Tone A", session.mediaMetadata.station?.toString())

        val recent = host.container.recentlyPlayedRepository.history
        host.waitUntil("recently played") { recent.value.any { it.title == "Feeling Good" } }
        val track = recent.value.single { it.title == "Feeling Good" }
        // Each history entry ties the track to the station id and name it played on.
        assertEquals(listOf("stub-tone-a", "Stub Tone A", "Nina Simone"), listOf(track.stationId, track.stationName, track.artist))
    }

    @Test
    fun aStationSwitchDoesNotCarryThePreviousStationsTrack() {
        // Titles are keyed by station id, so each stream sends its own title.
        host.server.streamTitles += mapOf("stub-tone-a" to "X - Song A", "stub-tone-b" to "Y - Song B")
        host.playAndWait("stub-tone-a")
        host.waitUntil("A's title") { host.state.nowPlayingTrackTitle == "Song A" }
        // The switch is made without waiting for B to reach Playing.
        host.playback.playStation(host.station("stub-tone-b")!!)
        val recent = host.container.recentlyPlayedRepository.history
        host.waitUntil("B in recently played") { recent.value.any { it.title == "Song B" } }
        // No entry pairs B's id with A's title.
        assertTrue(recent.value.none { it.stationId == "stub-tone-b" && it.title == "Song A" })
    }
}
