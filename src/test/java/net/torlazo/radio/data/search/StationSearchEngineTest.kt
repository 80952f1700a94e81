/*
 * Tests StationSearchIndex.build with StationSearchEngine.rank. An exact name match comes before a
 * name-prefix match, stations without the term are left out, and a blank query returns nothing.
 * Accents are folded, so "radio" matches "Rádio".
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.data.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StationSearchEngineTest {
    private fun station(id: String, name: String, tags: List<String> = emptyList()) = RadioStation(
        id = id, name = name, streamUrl = "http://example.invalid/$id", logoUrl = null, homepageUrl = null,
        country = "Slovenia", countryCode = "SI", language = "sl", tags = tags, codec = "mp3",
        bitrateKbps = 128, isCurated = false,
    )

    /**
     * "Jazz" is an exact name, "Jazz Corner" has it as a prefix plus a jazz tag, and "Val Jazza"
     * only contains it inside a word; the last one's place is not asserted.
     */
    private val catalog = listOf(
        station("1", "Jazz Corner", tags = listOf("jazz")),
        station("2", "Val Jazza"),
        station("3", "Rádio Polet", tags = listOf("pop")),
        station("4", "Jazz"),
        station("5", "Morning Talk"),
    )

    @Test
    fun ranksExactNameFirstThenPrefixAndFoldsDiacritics() {
        val index = StationSearchIndex.build(catalog)

        val jazz = StationSearchEngine.rank(index.documents, "jazz").map { it.id }
        assertEquals("4", jazz.first())
        assertEquals("1", jazz[1])
        assertTrue("5" !in jazz)

        // Both words of the query must point to the same station; only "Rádio Polet" is returned.
        assertEquals(listOf("3"), StationSearchEngine.rank(index.documents, "radio polet").map { it.id })
        assertTrue(StationSearchEngine.rank(index.documents, "   ").isEmpty())
    }
}
