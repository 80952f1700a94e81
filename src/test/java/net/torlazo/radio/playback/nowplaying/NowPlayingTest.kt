/*
 * Checks now-playing handling. NowPlayingStateHolder turns raw stream metadata into a track or a
 * station-only state and returns an outcome for each submission or tick. RecentlyPlayedRecorder
 * builds a capped, deduplicated history from those tracks, and NowPlayingSessionMetadata rewrites
 * media-session metadata. A mutable now field behind the Clock lets the tests step time exactly
 * across the grace and stale windows.
 */
package net.torlazo.radio.playback.nowplaying

import androidx.media3.common.MediaMetadata
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome.DUPLICATE
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome.ENTERED_GRACE
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome.GRACE_EXPIRED
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome.NEW_TRACK
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome.NOOP
import net.torlazo.radio.playback.nowplaying.NowPlayingOutcome.STALE_EXPIRED
import net.torlazo.radio.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric hosts media3's MediaMetadata for the session-metadata case. */
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    /**
     * Only the tests change this value, and the holder's clock reads it.
     */
    private var now = 1_000L
    private val holder = NowPlayingStateHolder(clock = object : Clock { override fun nowMs() = now })

    /**
     * Every submission uses station st1 named Radio Val, with SI as the third field, so those
     * strings count as station identity in the tests.
     */
    private fun icy(display: String?, title: String? = null, artist: String? = null) =
        holder.submitRaw("st1", "Radio Val", "SI", display, title, artist)

    @Test
    fun icyArtistTitleIsParsedAndRepeatsAreDeduped() {
        holder.onStationChanged("st1", "Radio Val")
        assertEquals(NEW_TRACK, icy("StreamTitle='Daft Punk - One More Time'"))
        val track = holder.current
        assertEquals("Daft Punk", track.artist)
        assertEquals("One More Time", track.title)
        assertEquals("Daft Punk \u2014 One More Time", track.displayText())
        // trackChangeId counts only NEW_TRACK outcomes. It stays at 1 after the duplicate and
        // reaches 3 after two more new tracks.
        assertEquals(1, holder.state.value.trackChangeId)

        // Case, dashes and spacing do not make a new track.
        assertEquals(DUPLICATE, icy("daft punk \u2013  ONE MORE TIME"))
        assertEquals(1, holder.state.value.trackChangeId)

        // A station-name segment is stripped; a title with a separate artist field is combined.
        assertEquals(NEW_TRACK, icy("Radio Val - Air - Sexy Boy"))
        // The leading Radio Val segment matches the station name and is dropped, which leaves Air
        // - Sexy Boy to split into artist and title.
        assertEquals("Air" to "Sexy Boy", holder.current.artist to holder.current.title)
        assertEquals(NEW_TRACK, icy(null, title = "Teardrop", artist = "Massive Attack"))
        assertEquals("Massive Attack" to "Teardrop", holder.current.artist to holder.current.title)
        assertEquals(3, holder.state.value.trackChangeId)
    }

    @Test
    fun stationIdentityIsNotATrackAndTracksExpire() {
        assertEquals(NEW_TRACK, icy("Air - Sexy Boy"))
        // The station name, its country code or a placeholder are not songs: the track is kept
        // for the 10 s grace window, then the station shows.
        now += 1_000
        assertEquals(ENTERED_GRACE, icy("RADIO VAL"))
        assertEquals(ENTERED_GRACE, icy("unknown"))
        assertTrue(holder.current.isTrackLike)
        // Grace started at now = 2 000 and ends 10 000 ms later. A tick at 11 999 is NOOP, and 1
        // ms more gives GRACE_EXPIRED.
        now += 9_999
        assertEquals(NOOP, holder.tick())
        now += 1
        assertEquals(GRACE_EXPIRED, holder.tick())
        assertFalse(holder.current.isTrackLike)
        assertEquals("Radio Val", holder.current.displayText())
        // Once the station shows, more identity metadata (here SI in lower case) changes nothing
        // and returns NOOP.
        assertEquals(NOOP, icy("si"))
        assertFalse(holder.current.isTrackLike)

        // Without refresh a track goes stale after 30 minutes.
        assertEquals(NEW_TRACK, icy("Air - Playground Love"))
        // Exactly 30 × 60 000 ms after the track arrived, the tick reports STALE_EXPIRED.
        now += 30 * 60_000L
        assertEquals(STALE_EXPIRED, holder.tick())
        assertFalse(holder.current.isTrackLike)
    }

    @Test
    fun recentlyPlayedKeepsTracksOnceWithinTwoMinutes() {
        icy("Air - Sexy Boy")
        val track = holder.current
        val first = RecentlyPlayedRecorder.record(emptyList(), track, 10_000)
        assertTrue(first.inserted)
        assertEquals("Air" to "Sexy Boy", first.history.single().artist to first.history.single().title)
        // A repeat of the same track is skipped inside 120 000 ms. 129 999 - 10 000 is 119 999, so
        // it is skipped, while 130 000 is exactly 120 000 later and adds a second entry.
        assertFalse(RecentlyPlayedRecorder.record(first.history, track, 129_999).inserted)
        assertEquals(2, RecentlyPlayedRecorder.record(first.history, track, 130_000).history.size)
        // Station-only metadata is never recorded; the list keeps the newest 50.
        val stationOnly = NowPlayingMetadata.stationOnly("st1", "Radio Val", 0)
        assertSame(first.history, RecentlyPlayedRecorder.record(first.history, stationOnly, 500_000).history)
        // Sixty distinct fingerprints are recorded at 1 000 ms steps. Only the newest 50 remain,
        // and the first entry is the latest, played at 60 000 ms.
        val full = (1..60).fold(emptyList<net.torlazo.radio.data.model.RecentlyPlayedTrack>()) { h, i ->
            RecentlyPlayedRecorder.record(h, track.copy(fingerprint = "f$i"), i * 1_000L).history
        }
        assertEquals(50, full.size)
        assertEquals(60_000L, full.first().playedAtMs)
    }

    @Test
    fun sessionMetadataPutsTheTrackInTitleAndTheStationInItsSlot() {
        val base = MediaMetadata.Builder().setTitle("Air - Sexy Boy").build()
        val out = NowPlayingSessionMetadata.enrich(base, stationName = "Radio Val", stationSubtitle = "SI")
        assertEquals("Sexy Boy", out.title.toString())
        assertEquals("Air", out.artist.toString())
        assertEquals("Radio Val", out.station.toString())
        assertEquals("Radio Val", out.albumTitle.toString())
        val identity = MediaMetadata.Builder().setTitle("Radio Val").build()
        // Metadata whose title is only the station name comes back as the very same object.
        assertSame(identity, NowPlayingSessionMetadata.enrich(identity, "Radio Val", "SI"))
    }
}
