/*
 * Checks the pure rules behind the home-screen channel. The diff compares desired programs with
 * published rows, matched by station key, and plans inserts, updates and deletes. The selector
 * ranks section stations into program ids. The play deep link is built and parsed. The want helper
 * builds the desired side. The have helper builds published rows and derives their key from the
 * station id through TvHomeIdentity, so both sides match by station.
 */
package net.torlazo.radio.tv.home

import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionType
import net.torlazo.radio.home.HomeSectionType.DISCOVERY
import net.torlazo.radio.home.HomeSectionType.FAVORITES
import net.torlazo.radio.home.HomeSectionType.GENRE
import net.torlazo.radio.home.HomeSectionType.NOW_PLAYING
import net.torlazo.radio.home.HomeSectionType.RECENT
import net.torlazo.radio.tv.home.TvHomeDeepLink.Result.Invalid
import net.torlazo.radio.tv.home.TvHomeDeepLink.Result.Play
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TvHomeRulesTest {
    private fun want(id: String, title: String = id, weight: Int = 1, art: String? = null, description: String? = null) =
        TvHomeDesiredProgram(id, title, description, art, TvHomeDeepLink.buildPlayUri(id), weight)

    private fun have(row: Long, id: String, title: String = id, weight: Int = 1, art: String? = null) =
        TvHomeExistingProgram(row, TvHomeIdentity.programKey(id), title, null, art, weight)

    @Test
    fun channelDiffInsertsUpdatesAndDeletesByStationKeyAndDropsDuplicateRows() {
        // Rows 1 and 2 both carry station a: the first is updated and the second is deleted as a
        // duplicate.
        val plan = TvHomeChannelDiff.plan(
            desired = listOf(want("a", title = "A2"), want("c", description = ""), want("e"), want("d")),
            current = listOf(have(1, "a"), have(2, "a"), have(3, "b"), have(4, "c"), have(5, "d", art = "https://x/d.png")),
        )
        // Only e has no published row, so it is the only insert.
        assertEquals(listOf("e"), plan.insert.map { it.stationId })
        assertEquals(listOf(1L to "A2"), plan.update.map { it.first to it.second.title })
        // Row 2 is the duplicate of a, and row 3's station b is no longer desired.
        assertEquals(listOf(2L, 3L), plan.deleteRowIds)
        // An empty description equals none; a desired program without artwork keeps the published one.
        assertEquals(listOf(4L, 5L), plan.unchangedRowIds)
        // touched counts inserts, updates and deletes: 1 + 1 + 2 = 4. The unchanged rows are not
        // counted.
        assertEquals(4, plan.touched)
        // New artwork or a new weight is a change; the same content is a no-op.
        assertEquals(1, TvHomeChannelDiff.plan(listOf(want("c", art = "https://x/c.png")), listOf(have(4, "c"))).update.size)
        assertEquals(1, TvHomeChannelDiff.plan(listOf(want("c", weight = 2)), listOf(have(4, "c"))).update.size)
        assertTrue(TvHomeChannelDiff.plan(listOf(want("c")), listOf(have(4, "c"))).isNoOp)
    }

    @Test
    fun programSelectionFollowsSectionPrecedenceSkipsSuppressedAndUnplayableAndCaps() {
        fun section(type: HomeSectionType, vararg ids: String) = HomeSection(type.name, type, "key", ids.toList())
        val sections = listOf(
            section(DISCOVERY, "d1", "f1"),
            section(RECENT, "r1"),
            section(GENRE, "g1"),
            section(FAVORITES, "f1", "s1", "x1"),
            section(NOW_PLAYING, "n1"),
            section(FAVORITES, "f2"),
        )
        val asked = mutableListOf<String>()
        // resolvable records every id it is asked about and rejects x1, so x1 is dropped.
        val picked = TvHomeProgramSelector.select(sections, suppressed = setOf("s1"), resolvable = { asked += it; it != "x1" })
        // Genre rows are no program source; a station keeps its highest rank.
        assertEquals(listOf("n1", "f1", "f2", "r1", "d1"), picked)
        // Suppressed ids are filtered out before resolvable is asked, so s1 never reaches it.
        assertFalse("s1" in asked)
        // max caps the ranked list: with 2, only n1 and f1 remain, and with 0 the list is empty.
        assertEquals(listOf("n1", "f1"), TvHomeProgramSelector.select(sections, max = 2))
        assertEquals(emptyList<String>(), TvHomeProgramSelector.select(sections, max = 0))
    }

    @Test
    fun deepLinkRoundTripsStationIdsAndRejectsOtherShapes() {
        // The ':' in the id is percent-encoded as %3A, while the non-ASCII 'ä' is left as it is.
        val uri = TvHomeDeepLink.buildPlayUri("stätion:1")
        assertEquals("radioplayer://play/station/stätion%3A1?source=tv_home", uri)
        assertEquals(Play("stätion:1", "tv_home"), TvHomeDeepLink.parse(uri))
        // Parsing trims surrounding space and accepts the scheme in any letter case. A blank
        // source parameter becomes null.
        assertEquals(Play("x", null), TvHomeDeepLink.parse(" RadioPlayer://play/station/x?source= "))
        // Rejected inputs: null, another scheme or host, a wrong path word, a missing or extra
        // segment, an encoded slash inside the id, and any query parameter other than source.
        listOf(
            null, "https://play/station/x", "radioplayer://other/station/x", "radioplayer://play/stations/x",
            "radioplayer://play/station", "radioplayer://play/station/x/y", "radioplayer://play/station/a%2Fb",
            "radioplayer://play/station/x?stream=http://elsewhere/live",
        ).forEach { assertTrue("$it", TvHomeDeepLink.parse(it) is Invalid) }
    }
}
