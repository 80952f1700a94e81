/*
 * Checks station browsing over four hand-made stations: free-text search, country, category and
 * language filters, the sort modes, the lists of categories, languages and countries offered, and
 * the facet engine whose counts leave out each facet's own selection. filterAndSort gets the
 * query, the single filters, a sort mode, favorite ids, recent ids in order, a prebuilt search
 * index and a facet state that, when not empty, takes over from the single filters. Every expected
 * order below is traced by hand from these fixtures.
 */
package net.torlazo.radio.data

import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.BitrateBucket
import net.torlazo.radio.data.search.CodecClass
import net.torlazo.radio.data.search.StationFacetEngine
import net.torlazo.radio.data.search.StationFilterState
import net.torlazo.radio.data.search.StationSearchIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StationBrowseLogicTest {
    /**
     * Stream URLs use the .invalid domain; only name, codes, language, category, tags, codec,
     * bitrate and curation matter to these tests.
     */
    private fun station(
        id: String, name: String, cc: String?, language: String?, category: String?,
        tags: List<String> = emptyList(), codec: String? = "mp3", kbps: Int? = 128, curated: Boolean = false,
        country: String? = null,
    ) = RadioStation(id, name, "http://s.invalid/$id", null, null, country, cc, language, tags, codec, kbps, curated, category = category)

    private val a = station("a", "Alpine Jazz", "AT", "German", "Jazz", tags = listOf("smooth", "blues"), country = "Austria")
    /**
     * b's language field holds both sl and English, so it is matched by Slovenian and by en.
     */
    private val b = station("b", "bay rock", "SI", "sl, English", "Rock", codec = "aac", kbps = 64, curated = true)
    /**
     * 2000 kbps lies outside every bitrate bucket, as BitrateBucket.of(2000) later shows.
     */
    private val c = station("c", "Coast Talk", "SI", "Slovenian", "Talk Radio", tags = listOf("news"), codec = "h264", kbps = 2000)
    /**
     * d has no country, language or category; only its jazz tag ties it to the Jazz category.
     */
    private val d = station("d", "Drift", null, null, null, tags = listOf("jazz"), codec = "aacp", kbps = 320)
    private val all = listOf(a, b, c, d)

    private fun ids(list: List<RadioStation>) = list.map { it.id }

    @Test
    fun filtersByCountryCategoryLanguageAndSorts() {
        // In every call favorites are {d} and recents are c then a; only the named arguments
        // change.
        fun browse(
            query: String = "", codes: Set<String> = emptySet(), category: String? = null, language: String? = null,
            sort: StationSortMode = StationSortMode.Recommended, state: StationFilterState? = null,
        ) = ids(StationBrowseLogic.filterAndSort(all, query, codes, category, language, sort, setOf("d"), listOf("c", "a"), StationSearchIndex.build(all), state))

        // Recommended is expected to put the curated b ahead of the rest, which stay in name
        // order.
        assertEquals(listOf("b", "a", "c", "d"), browse())
        // Codes are trimmed and uppercased before matching.
        assertEquals(listOf("b", "c"), browse(codes = setOf(" si ")))
        // d, having no country code, is kept under the unknown code ZZ.
        assertEquals(listOf("d"), browse(codes = setOf("ZZ")))
        // Category matching ignores case and takes in d through its jazz tag.
        assertEquals(listOf("a", "d"), browse(category = "JAZZ"))
        // Case and the doubled space are ignored when matching Talk Radio.
        assertEquals(listOf("c"), browse(category = "talk  radio"))
        // slovenian matches c's Slovenian and b's sl code.
        assertEquals(listOf("b", "c"), browse(language = "slovenian"))
        assertEquals(listOf("b"), browse(language = "en"))
        // Name order ignores case: the lower-case "bay rock" falls between Coast Talk and Alpine
        // Jazz.
        assertEquals(listOf("d", "c", "b", "a"), browse(sort = StationSortMode.NameDesc))
        // Favorite d first, then the rest in recommended order: b, a, c.
        assertEquals(listOf("d", "b", "a", "c"), browse(sort = StationSortMode.FavoritesFirst))
        // Recents in their given order, c then a, then b and d in recommended order.
        assertEquals(listOf("c", "a", "b", "d"), browse(sort = StationSortMode.RecentlyPlayedFirst))
        // The query hits a by name and d by tag; a comes first as a recent.
        assertEquals(listOf("a", "d"), browse(query = "jazz", sort = StationSortMode.RecentlyPlayedFirst))
        // A non-empty facet state replaces the single country/category/language arguments.
        assertEquals(listOf("d"), browse(codes = setOf("AT"), state = StationFilterState(codecClasses = setOf(CodecClass.AAC_PLUS))))

        // Blues and News come only from tags, while the tag smooth is not listed.
        assertEquals(listOf("Blues", "Jazz", "News", "Rock", "Talk Radio"), StationBrowseLogic.categories(all).map { it.label })
        // jazz counts a by its category and d by its tag.
        assertEquals(2, StationBrowseLogic.categories(all).single { it.key == "jazz" }.stationCount)
        // Language names reduce to codes, German to de and English to en, and sl counts both b and
        // c.
        assertEquals(listOf("en" to 1, "de" to 1, "sl" to 2), StationBrowseLogic.languages(all).map { it.key to it.stationCount })
        // Without a country name the label falls back to the code, and d's missing code is listed
        // as ZZ.
        assertEquals(listOf("AT" to "Austria", "SI" to "SI", "ZZ" to "ZZ"), StationSearch.countries(all).map { it.code to it.label })
        // A blank category with Recommended sort counts as no filter; a non-default sort alone
        // counts as active.
        assertFalse(StationBrowseLogic.hasActiveBrowseFilters(emptySet(), " ", null, StationSortMode.Recommended))
        assertTrue(StationBrowseLogic.hasActiveBrowseFilters(emptySet(), null, null, StationSortMode.NameAsc))
    }

    @Test
    fun facetCountsIgnoreTheirOwnSelection() {
        // SI and AAC together leave only b.
        val state = StationFilterState(countryCodes = setOf("SI"), codecClasses = setOf(CodecClass.AAC))
        assertEquals(listOf("b"), ids(StationFacetEngine.filter(all, state)))
        val facets = StationFacetEngine.snapshot(all, state, queryMatchedIds = null)
        // Countries are counted under the codec filter only; codecs under the country filter only.
        assertEquals(listOf("SI" to 1), facets.countries.map { it.key to it.count })
        assertEquals(listOf("AAC" to 1), facets.codecs.map { it.key to it.count })
        assertTrue(facets.codecs.single().selected)
        // b's 64 kbps is the only bitrate left, in UNDER_96.
        assertEquals(setOf("UNDER_96"), facets.bitrates.map { it.key }.toSet())

        // No filters are selected, but counting is limited to the query matches a and d.
        val open = StationFacetEngine.snapshot(all, StationFilterState.EMPTY, queryMatchedIds = setOf("a", "d"))
        assertEquals(listOf("jazz" to 2), open.categories.filter { it.key == "jazz" }.map { it.key to it.count })
        // a at 128 and d at 320 give these two buckets, in this order.
        assertEquals(listOf("KBPS_96_159", "KBPS_256_PLUS"), open.bitrates.map { it.key })

        // mp4 maps to no codec class; a codec list is trimmed, read ignoring case, and its first
        // entry decides.
        assertNull(CodecClass.of("mp4"))
        assertEquals(CodecClass.MP3, CodecClass.of(" MP3,aac"))
        // 160 is the lower edge of KBPS_160_255.
        assertNull(BitrateBucket.of(2000))
        assertEquals(BitrateBucket.KBPS_160_255, BitrateBucket.of(160))
    }
}
