/*
 * Checks the pure Cast rules with fixed inputs: how a player's device info maps to an output
 * snapshot, how a stream URL and optional codec are classed for Cast, and which raw URLs are
 * refused outright. Each case calls the rule objects directly and compares results, with no player
 * or session involved. The URL table ties the classification, its castable flag and
 * CastMediaPolicy.allowsCastAttempt together, so the three are checked against each other on every
 * case.
 */
package net.torlazo.radio.cast

import androidx.media3.common.DeviceInfo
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

    @Test
    fun outputMapperTrimsTheNameBoundsTheVolumeAndDropsBothOnThisDevice() {
        // A name padded with spaces is expected back trimmed, and volume 12 against a maximum of
        // 10 is expected to clamp to a fraction of 1f.
        assertEquals(
            OutputRouteSnapshot(PlaybackOutputRoute.RemoteCast, "Living room", true, 1f, remoteMuted = true),
            CastOutputMapper.map(DeviceInfo.PLAYBACK_TYPE_REMOTE, "  Living room  ", 12, 10, true, true),
        )
        // With a blank name and a maximum volume of 0, the snapshot is expected to carry neither a
        // device name nor a volume fraction.
        val unnamed = CastOutputMapper.map(DeviceInfo.PLAYBACK_TYPE_REMOTE, " ", 3, 0, false, true)
        assertNull(unnamed.deviceName)
        assertNull(unnamed.remoteVolumeFraction)
        // On a local playback type every other argument is ignored and the default snapshot comes
        // back, so name and volume are dropped.
        assertEquals(OutputRouteSnapshot(), CastOutputMapper.map(DeviceInfo.PLAYBACK_TYPE_LOCAL, "TV", 7, 10, true, true))
    }

    @Test
    fun streamCompatibilityAnswersByItsRules() {
        // Each case is URL, reported codec or null, and expected class. The query string counts,
        // so fmt=m3u8 marks HLS, and ?x=1 after .flac doesn't hide the extension. An extensionless
        // HTTPS path is progressive only when a codec such as AAC is given, else Uncertain. A
        // cleartext URL with codec ogg is expected as PotentiallyUnsupportedCodec, not
        // HttpCleartext.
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
            // Only HttpsHlsLikely, HttpsProgressiveLikely and Uncertain count as castable;
            // cleartext, doubtful codecs, IP hosts and NotCastable all fail this check.
            assertEquals(url, expected in setOf(Class.HttpsHlsLikely, Class.HttpsProgressiveLikely, Class.Uncertain), assessment.castable)
            // allowsCastAttempt must agree with castable on every case, so the policy lets through
            // no URL the classifier marks as not castable.
            assertEquals(url, assessment.castable, CastMediaPolicy.allowsCastAttempt(url, codec))
        }
        // A station is judged by its playback URL: this host is upgraded to HTTPS.
        val station = RadioStation("s", "S", "http://live.radio.si/a", null, null, null, "SI", null, emptyList(), "mp3", 128, true)
        assertEquals(Class.HttpsProgressiveLikely, CastStreamCompatibility.assess(station).classification)
        // summarize counts stations per class; this single station gives 1 under its class.
        assertEquals(1, CastStreamCompatibility.summarize(listOf(station))[Class.HttpsProgressiveLikely])
    }

    @Test
    fun rawUrlRejectionKeepsOnlyTheHardRules() {
        // Each of these is expected to be refused: an empty string, content and file schemes,
        // credentials in the URL, a loopback host and a non-HTTP scheme.
        listOf("", "content://media/1", "file:///sdcard/a.mp3", "https://user:pw@cdn.example/a.mp3", "http://127.0.0.1:8000/a", "ftp://cdn.example/a")
            .forEach { assertTrue(it, CastMediaPolicy.rejectsRawExternalUrl(it)) }
        // Cleartext, IP hosts and doubtful codecs are not rejected here, though no Cast attempt is allowed.
        listOf("http://cdn.example/a.mp3", "https://203.0.113.7/a.mp3", "https://cdn.example/a.ogg").forEach {
            assertFalse(it, CastMediaPolicy.rejectsRawExternalUrl(it))
            assertFalse(it, CastMediaPolicy.allowsCastAttempt(it))
        }
        // A plain HTTPS URL with a known audio extension passes the raw check.
        assertFalse(CastMediaPolicy.rejectsRawExternalUrl("https://cdn.example/a.mp3"))
    }
}
