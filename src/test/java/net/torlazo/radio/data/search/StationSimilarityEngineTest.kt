/*
 * Tests StationSimilarityEngine.similar, which scores catalog stations against a source by shared
 * genres, language, country and bitrate. Results are ordered by score with curated stations first
 * on ties, and limit truncates the list.
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.data.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Test

class StationSimilarityEngineTest {
    /**
     * All stations share bitrate 128. The positional arguments put cc in countryCode and category
     * in the named slot.
     */
    private fun station(id: String, cc: String?, language: String?, category: String?, tags: List<String> = emptyList(), codec: String? = "mp3", curated: Boolean = false) =
        RadioStation(id, "Station $id", "http://s.invalid/$id", null, null, null, cc, language, tags, codec, 128, curated, category = category)

    @Test
    fun ranksBySharedGenresThenLanguageAndCountry() {
        val source = station("src", "SI", "Slovenian", "Jazz", tags = listOf("blues", "soul"))
        val catalog = listOf(
            source,
            station("three", "US", "English", "Jazz", tags = listOf("blues", "soul"), codec = "aac"),
            station("one", "SI", "sl", "Jazz"),
            station("local", "SI", "Slovenian", "Talk", codec = null),
            station("langOnly", "AT", "Slovenian", "Talk"),
            station("dup", "SI", "sl", "Jazz", curated = true),
            station("dup", "SI", "sl", "Jazz"),
        )
        // The source itself is not returned, and the two "dup" entries yield one result.
        // "langOnly" shares only language and bitrate and does not appear either.
        val results = StationSimilarityEngine.similar(source, catalog)
        // three: 100 + 50 + 2; dup/one: 100 + 35 + 15 + 3 + 2, the curated one first; local: 35 + 15 + 2.
        assertEquals(listOf("dup" to 155, "one" to 155, "three" to 152, "local" to 52), results.map { it.station.id to it.score })
        assertEquals(true, results.first().station.isCurated)
        // "local" has a different category and no codec, so it gets no genre reason, only
        // language, country and bitrate.
        assertEquals(setOf(SimilarityReason.SHARED_LANGUAGE, SimilarityReason.SAME_COUNTRY, SimilarityReason.SIMILAR_BITRATE), results.last().reasons)
        // With limit 1 the cut is made after ordering, so the curated "dup" is kept.
        assertEquals(listOf("dup"), StationSimilarityEngine.similar(source, catalog, limit = 1).map { it.station.id })
    }
}
