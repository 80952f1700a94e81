package net.torlazo.radio.cast

import android.os.Looper
import androidx.media3.common.DeviceInfo
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import net.torlazo.radio.cast.CastStreamCompatibility.Class
import net.torlazo.radio.data.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastRulesTest {

    /** Stands in for CastPlayer on a Cast device: reports its playback type, volume and commands. */
    private class RoutePlayer(playbackType: Int, vararg commands: Int) : SimpleBasePlayer(Looper.getMainLooper()) {
        private val state = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAll(*commands).build())
            .setDeviceInfo(DeviceInfo.Builder(playbackType).setMaxVolume(10).build())
            .setDeviceVolume(7)
            .setIsDeviceMuted(true)
            .build()

        override fun getState() = state
    }

    @Test
    fun outputMapperTurnsTheRemotePlayerIntoRouteNameAndVolume() {
        val remote = CastOutputMapper.mapFromPlayer(
            RoutePlayer(DeviceInfo.PLAYBACK_TYPE_REMOTE, Player.COMMAND_GET_DEVICE_VOLUME, Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS),
            deviceName = "  Living room  ",
        )
        assertEquals(OutputRouteSnapshot(PlaybackOutputRoute.RemoteCast, "Living room", true, 0.7f, remoteMuted = true), remote)

        // A route whose volume can only be read offers no volume control.
        val readOnly = CastOutputMapper.mapFromPlayer(RoutePlayer(DeviceInfo.PLAYBACK_TYPE_REMOTE, Player.COMMAND_GET_DEVICE_VOLUME), "TV")
        assertTrue(readOnly.usesRemoteVolume)
        assertNull(readOnly.remoteVolumeFraction)

        val local = CastOutputMapper.mapFromPlayer(RoutePlayer(DeviceInfo.PLAYBACK_TYPE_LOCAL, Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS), "TV")
        assertEquals(OutputRouteSnapshot(), local)
        assertEquals(1f, CastOutputMapper.map(DeviceInfo.PLAYBACK_TYPE_REMOTE, " ", 12, 10, false, true).remoteVolumeFraction)
        assertNull(CastOutputMapper.map(DeviceInfo.PLAYBACK_TYPE_REMOTE, " ", 3, 0, false, true).deviceName)
    }

    @Test
    fun streamCompatibilityAnswersByItsRules() {
        val cases = listOf(
            Triple("https://cdn.example/live/playlist.m3u8", null, Class.HttpsHlsLikely),
            Triple("https://cdn.example/radio.mp3?fmt=m3u8", null, Class.HttpsHlsLikely),
            Triple("https://cdn.example/radio.mp3", null, Class.HttpsProgressiveLikely),
            Triple("https://cdn.example/live", "AAC", Class.HttpsProgressiveLikely),
            Triple("https://cdn.example/live", null, Class.Uncertain),
            Triple("http://cdn.example/radio.mp3", null, Class.HttpCleartext),
            Triple("http://cdn.example/live", "ogg", Class.PotentiallyUnsupportedCodec),
            Triple("https://cdn.example/radio.flac?x=1", null, Class.PotentiallyUnsupportedCodec),
            Triple("https://203.0.113.7/radio.mp3", null, Class.IpHost),
            Triple("https://192.168.1.20/radio.mp3", null, Class.NotCastable),
            Triple("http://localhost:8000/radio", null, Class.NotCastable),
            Triple("ftp://cdn.example/radio.mp3", null, Class.NotCastable),
            Triple("  ", null, Class.NotCastable),
        )
        for ((url, codec, expected) in cases) {
            val assessment = CastStreamCompatibility.assessUrl(url, codec)
            assertEquals(url, expected, assessment.classification)
            assertEquals(url, expected in setOf(Class.HttpsHlsLikely, Class.HttpsProgressiveLikely, Class.Uncertain), assessment.castable)
            assertEquals(url, assessment.castable, CastMediaPolicy.allowsCastAttempt(url, codec))
        }
        // A station is judged by its playback URL: this host is upgraded to HTTPS.
        val station = RadioStation("s", "S", "http://live.radio.si/a", null, null, null, "SI", null, emptyList(), "mp3", 128, true)
        assertEquals(Class.HttpsProgressiveLikely, CastStreamCompatibility.assess(station).classification)
        assertEquals(1, CastStreamCompatibility.summarize(listOf(station))[Class.HttpsProgressiveLikely])
    }

    @Test
    fun rawUrlRejectionKeepsOnlyTheHardRules() {
        listOf("", "content://media/1", "file:///sdcard/a.mp3", "https://user:pw@cdn.example/a.mp3", "http://127.0.0.1:8000/a", "ftp://cdn.example/a")
            .forEach { assertTrue(it, CastMediaPolicy.rejectsRawExternalUrl(it)) }
        // Cleartext, IP hosts and doubtful codecs are not rejected here, though no Cast attempt is allowed.
        listOf("http://cdn.example/a.mp3", "https://203.0.113.7/a.mp3", "https://cdn.example/a.ogg").forEach {
            assertFalse(it, CastMediaPolicy.rejectsRawExternalUrl(it))
            assertFalse(it, CastMediaPolicy.allowsCastAttempt(it))
        }
        assertFalse(CastMediaPolicy.rejectsRawExternalUrl("https://cdn.example/a.mp3"))
    }
}
