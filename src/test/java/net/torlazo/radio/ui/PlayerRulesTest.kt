/*
 * Plain JVM tests of the pure logic objects behind the phone screens, run without Robolectric.
 * They cover PlayerLayoutLogic's height thresholds and slot sizing, PlaybackQueueLogic's queue
 * building and wrapping, the collection helpers' trimming and deduplication, and AdaptiveLayout's
 * rail rule. Each test calls the functions on hand-built RadioStation values and asserts exact
 * results.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.data.model.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind the phone screens: player layout modes and slots, the skip queue, the collections, the rail. */
class PlayerRulesTest {
    /**
     * Builds a station where only the id, the name and a per-id URL on the never-resolving
     * .invalid domain carry values; every other argument is null, empty or false.
     */
    private fun station(id: String, name: String = id) =
        RadioStation(id, name, "http://s.invalid/$id", null, null, null, null, null, emptyList(), null, null, false)

    @Test
    fun heightModesAndSlotsFollowTheAvailableHeight() {
        // Together with the next line, this pins the Compact/Normal boundary at exactly 560 dp;
        // Tall starts at 720.
        assertEquals(PlayerHeightMode.Compact, PlayerLayoutLogic.heightMode(559f))
        assertEquals(PlayerHeightMode.Normal, PlayerLayoutLogic.heightMode(560f))
        assertEquals(PlayerHeightMode.Tall, PlayerLayoutLogic.heightMode(720f))
        // A large font scale shrinks the effective height (capped at 1.6): 900 / 1.6 = 562.5.
        assertEquals(PlayerHeightMode.Normal, PlayerLayoutLogic.heightMode(900f, fontScale = 2f))

        // In Normal mode the upper stack takes 518 dp.
        assertEquals(518, PlayerLayoutLogic.upperStackHeightDp(PlayerHeightMode.Normal))
        // With 900 dp available there is room for both collection rows.
        val roomy = PlayerLayoutLogic.fixedSlots(PlayerHeightMode.Normal, 900f)
        assertEquals(PlayerCollectionsPresentation.BothRows, roomy.collectionsPresentation)
        assertEquals(PlayerLayoutLogic.TITLE_SIDE_RESERVE_DP, roomy.titleSideReserveDp)
        // The offsets add up to the stack height the presentation was chosen against.
        assertEquals(
            PlayerLayoutLogic.upperStackHeightDp(PlayerHeightMode.Normal) + roomy.collectionTopGapDp,
            PlayerLayoutLogic.collectionsTopOffsetDp(roomy),
        )
        // Compact never gets both rows; a short screen hides the collections, and the visualizer
        // takes its slot out of the same height.
        val compact = PlayerLayoutLogic.fixedSlots(PlayerHeightMode.Compact, 900f)
        assertEquals(PlayerCollectionsPresentation.SingleWithSelector, compact.collectionsPresentation)
        // In Compact mode the metadata slot gets no height.
        assertEquals(0, compact.metadataSlotHeightDp)
        // At 600 dp the collections slot is hidden, while at 800 dp both rows fit.
        assertFalse(PlayerLayoutLogic.fixedSlots(PlayerHeightMode.Normal, 600f).showCollectionsSlot)
        assertEquals(PlayerCollectionsPresentation.BothRows, PlayerLayoutLogic.fixedSlots(PlayerHeightMode.Normal, 800f).collectionsPresentation)
        // At the same 800 dp, turning the visualizer on drops the collections to a single row with
        // a selector.
        val withBars = PlayerLayoutLogic.fixedSlots(PlayerHeightMode.Normal, 800f, visualizerEnabled = true)
        assertTrue(withBars.showVisualizerSlot)
        assertEquals(PlayerCollectionsPresentation.SingleWithSelector, withBars.collectionsPresentation)
        // At Tall with 800 dp, the slots stay fixed whatever the playback state.
        assertTrue(PlayerLayoutLogic.slotsStableAcrossPlaybackStates(PlayerHeightMode.Tall, 800f))
    }

    @Test
    fun queuePrefersFavoritesThenRecentsAndWrapsWhenSkipping() {
        val catalog = listOf(station("c", "Charlie"), station("a", "Alpha"), station("b", "Bravo"))
        // Favourites found in the catalog win over recents, and unknown ids such as "gone" are
        // dropped. The result a, c differs from the catalog order c, a.
        assertEquals(listOf("a", "c"), PlaybackQueueLogic.buildQueue(catalog, setOf("c", "a", "gone"), listOf("b")).map { it.id })
        // Without favourites, recents keep their own order b, c, with unknown ids dropped.
        assertEquals(listOf("b", "c"), PlaybackQueueLogic.buildQueue(catalog, emptySet(), listOf("b", "gone", "c")).map { it.id })
        // With no favourites and no recents, the queue is the catalog unchanged.
        assertEquals(catalog, PlaybackQueueLogic.buildQueue(catalog, emptySet(), emptyList()))

        // Skipping wraps in both directions in the catalog c, a, b: previous from a gives c, and
        // next from b, the last entry, gives c.
        assertEquals("c", PlaybackQueueLogic.previousId(catalog, "a"))
        assertEquals("c", PlaybackQueueLogic.nextId(catalog, "b"))
        // An unknown current id starts at the head, c, but a null id gives no next.
        assertEquals("c", PlaybackQueueLogic.nextId(catalog, "unknown"))
        assertNull(PlaybackQueueLogic.nextId(catalog, null))
        // A one-station queue gives no next station and cannot skip.
        assertNull(PlaybackQueueLogic.nextId(catalog.take(1), "c"))
        assertFalse(PlaybackQueueLogic.canSkip(catalog.take(1)))

        val many = (0 until 30).map { station("s$it") }
        // For 30 stations with s28 current, quickPick returns the last 24, s6 through s29.
        assertEquals((6 until 30).map { "s$it" }, PlaybackQueueLogic.quickPick(many, "s28").map { it.id })
    }

    @Test
    fun collectionsDropDuplicatesAndUnknownIdsAndPickTheDefaultChip() {
        val byId = listOf(station("a"), station("b"), station("c")).associateBy { it.id }
        // " b" is trimmed and kept, x is unknown and dropped, the second b is a duplicate, and the
        // cap of 2 stops before c, which leaves b and a.
        assertEquals(listOf("b", "a"), PlayerCollectionsLogic.resolveDisplayRecents(listOf(" b", "x", "b", "a", "c"), byId, maxItems = 2).map { it.id })
        // Only ids missing from the catalog survive, trimmed (" x " becomes x); known a and the
        // blank entry are dropped.
        assertEquals(listOf("x"), PlayerRecentsLogic.retainedUnavailableIds(listOf("a", " x ", ""), byId))
        // " a" trims to a, so it counts as a duplicate.
        assertEquals(listOf("a"), PlayerCollectionsLogic.resolveDisplayFavorites(listOf(station("a"), station(" a"))).map { it.id })
        // Arguments (0, 3) default the chip to Favorites, while (0, 0) default to Recents.
        assertEquals(PlayerCollectionsLogic.CollectionKind.Favorites, PlayerCollectionsLogic.defaultSelectorKind(0, 3))
        assertEquals(PlayerCollectionsLogic.CollectionKind.Recents, PlayerCollectionsLogic.defaultSelectorKind(0, 0))

        // A rail is used only in landscape at non-compact width.
        assertTrue(AdaptiveLayout.useNavigationRail(isLandscape = true, isCompactWidth = false))
        assertFalse(AdaptiveLayout.useNavigationRail(isLandscape = true, isCompactWidth = true))
        assertFalse(AdaptiveLayout.useNavigationRail(isLandscape = false, isCompactWidth = false))
    }
}
