/*
 * Tests the catalog JSON layer: JsonReader turns text into maps, lists and typed numbers, and
 * StationJsonParser maps loosely named entry fields onto RadioStation. It counts rejected entries
 * and merges stations that share a stream. The checks pin down number typing, escapes, rejection
 * of malformed text, field aliases, value normalisation and duplicate collapsing.
 */
package net.torlazo.radio.data.local

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class StationJsonParserTest {
    @Test
    fun readerBuildsTreeWithIntegralNumbersAndEscapes() {
        // Objects come back as maps and arrays as lists. An integer that fits in Int stays Int,
        // while 5000000000 is above Int.MAX_VALUE (2147483647) and becomes Long. A fraction or
        // exponent gives a Double, so -2.5e1 reads as -25.0.
        val tree = JsonReader("""{"a":[1, 5000000000, -2.5e1, true, null], "s":"x\"\u00e9\n"}""").readValue() as Map<*, *>
        val list = tree["a"] as List<*>
        assertEquals(listOf(1, 5_000_000_000L, -25.0, true, null), list)
        assertTrue(list[0] is Int && list[1] is Long)
        assertEquals("x\"é\n", tree["s"])

        // Every input here must throw IllegalArgumentException. They are: empty text, an unclosed
        // object, a trailing comma, a missing colon, an unterminated string, a cut-off literal,
        // junk after a number, a second top-level value and a lone minus. Any other exception type
        // escapes the catch and fails the test.
        for (bad in listOf("", "{", "[1,]", "{\"a\" 1}", "\"open", "tru", "01x", "{} []", "-")) {
            try {
                JsonReader(bad).readValue()
                // fail throws AssertionError, which the IllegalArgumentException catch does not
                // swallow.
                fail("accepted: $bad")
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun parsesAliasesAndCountsInvalidEntries() {
        val json = """
            {"items": [
              {"stationId": 42, "name": " Alpha ", "stream_url": "http://a.invalid/s", "country": "de",
               "country_code": "DE", "Genre": "Jazz", "tags": "Smooth, jazz", "codec": "MP3",
               "bitrate": "128", "source": "managed", "raw": {"theme": {"accent_2": "#112233"}},
               "mirrors": ["http://a.invalid/s", "http://b.invalid/s"]},
              {"id": "b", "name": "Beta", "streams": {"audio": "http://b.invalid/x"}, "country": "Norway",
               "enabled": "true", "curated": false, "bitrateKbps": 0},
              {"id": "c", "name": "Gamma", "streamUrl": "http://c.invalid", "enabled": false},
              {"id": "d", "name": "null", "streamUrl": "http://d.invalid"},
              "not an object"
            ]}
        """.trimIndent()
        val result = StationJsonParser().parse(json)
        // Five array items give a rawCount of 4 and an invalidCount of 2, and alpha and beta head
        // the station list.
        assertEquals(4, result.rawCount)
        assertEquals(2, result.invalidCount)
        val (alpha, beta) = result.stations
        // A numeric stationId becomes a string id, and the name is trimmed.
        assertEquals("42", alpha.id)
        assertEquals("Alpha", alpha.name)
        // The lowercase country "de" is not kept as country, while country_code "DE" fills
        // countryCode.
        assertNull(alpha.country)
        assertEquals("DE", alpha.countryCode)
        // The capitalised key "Genre" fills category. A comma-separated tags string is split,
        // trimmed and lowercased, the codec is lowercased, and the string bitrate "128" becomes an
        // Int.
        assertEquals("Jazz", alpha.category)
        assertEquals(listOf("smooth", "jazz"), alpha.tags)
        assertEquals("mp3", alpha.codec)
        assertEquals(128, alpha.bitrateKbps)
        // No curated field is given, yet source "managed" makes alpha curated.
        assertTrue(alpha.isCurated)
        // The theme is read from the nested raw.theme.accent_2 value.
        assertEquals("#112233", alpha.theme?.accent2)
        // The mirror equal to the primary stream URL is not repeated among the alternates.
        assertEquals(listOf("http://b.invalid/s"), alpha.alternateStreamUrls)
        // Beta takes its stream from streams.audio and keeps a full country name without a code.
        // Its bitrate of 0 reads as null.
        assertEquals("Norway", beta.country)
        assertNull(beta.countryCode)
        assertNull(beta.bitrateKbps)
        assertEquals(false, beta.isCurated)
        // forceCurated overrides each entry's own curated value.
        assertTrue(StationJsonParser().parse(json, forceCurated = true).stations.all { it.isCurated })

        // Truncated input gives an empty result with zero counts instead of throwing.
        val malformed = StationJsonParser().parse("""{"stations": [""")
        assertEquals(StationJsonParser.ParseResult(emptyList(), 0, 0), malformed)
    }

    @Test
    fun laterStationWithReplacedIdStillCollapses() {
        val json = """
            [{"id": "a", "name": "Alpha", "streamUrl": "http://a.invalid/s"},
             {"id": "b", "name": "Alpha HD", "streamUrl": "http://a.invalid/s/", "curated": true},
             {"id": "a", "name": "Alpha", "streamUrl": "http://a2.invalid/s", "codec": "aac"}]
        """.trimIndent()
        // The first two entries differ only by a trailing slash on the stream URL and merge into
        // the curated "b". The third entry reuses id "a" with another URL, and it still folds into
        // "b": its codec fills in and its URL becomes an alternate.
        val station = StationJsonParser().parse(json).stations.single()
        assertEquals("b", station.id)
        assertEquals("aac", station.codec)
        assertEquals(listOf("http://a2.invalid/s"), station.alternateStreamUrls)
    }
}
