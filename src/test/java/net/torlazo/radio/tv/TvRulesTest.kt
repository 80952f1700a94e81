/*
 * Checks the TV rule objects directly, with no activity or Robolectric runner. Each test builds
 * plain values, calls the rules' functions and compares what they return. assertSame is used where
 * a call that changes nothing must hand back the very same instance.
 */
package net.torlazo.radio.tv

import net.torlazo.radio.data.CategoryOption
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The rules behind the TV screens: navigation, number presets, focus visuals, dimming, home rows. */
class TvRulesTest {

    /**
     * Builds a minimal station whose name and stream address derive from the id. Every other field
     * is null, empty or false, so only the id matters below.
     */
    private fun station(id: String) =
        RadioStation(id, "Station $id", "http://127.0.0.1/$id", null, null, null, null, null, emptyList(), null, null, false)

    @Test
    fun navigationSwitchesTabsPushesScreensAndBacksOutThroughHome() {
        val home = TvNavState()
        // A fresh state starts on Home, so pushing keeps Home at the bottom of the stack.
        val player = home.push(TvDestination.Player)
        assertEquals(listOf(TvDestination.Root.Home, TvDestination.Player), player.stack)
        // Pushing the screen already on top returns the same instance, not an equal copy.
        assertSame(player, player.push(TvDestination.Player))
        assertEquals(TvDestination.Root.Home, player.currentRoot)

        // Selecting another tab replaces the whole stack with that tab's root, dropping Player.
        val stations = player.selectRoot(TvDestination.Root.Stations)
        assertEquals(listOf(TvDestination.Root.Stations), stations.stack)
        assertSame(stations, stations.selectRoot(TvDestination.Root.Stations))
        val country = stations.push(TvDestination.CountryStations("SI", "Slovenia"))

        // Back pops the details screen, then leaves the tab for Home, then lets the caller exit.
        assertEquals(stations, country.back())
        // Backing out of a tab other than Home gives a state equal to a fresh TvNavState.
        assertEquals(home, stations.back())
        assertNull(home.back())
        // pop() on a stack holding only a root returns null rather than an empty stack.
        assertNull(stations.pop())
        // In the rail order, Player is second.
        assertEquals(TvDestination.Player, TvDestination.RAIL_DESTINATIONS[1])
    }

    @Test
    fun numberPresetKeysResolveShortAndLongPresses() {
        // Codes outside the digit mapping, such as 66, give null.
        assertEquals(1, TvNumberPresets.digitForKeyCode(8))
        assertEquals(9, TvNumberPresets.digitForKeyCode(153))
        assertNull(TvNumberPresets.digitForKeyCode(66))

        // withSaved trims the station id: " a " is stored as "a".
        val presets = TvNumberPresets.withSaved(mapOf(2 to "b"), 0, " a ")
        assertEquals(listOf(TvNumberPreset(2, "b"), TvNumberPreset(0, "a")), TvNumberPresets.orderedPresets(presets))
        // Slot 10 is outside the digits, so withSaved returns the same map unchanged.
        assertSame(presets, TvNumberPresets.withSaved(presets, 10, "x"))
        assertEquals(mapOf(0 to "a"), TvNumberPresets.withRemoved(presets, 2))

        val known = setOf("a")
        // A saved id in the known set plays. A saved id missing from it, such as slot 2's "b", is
        // Unavailable. A slot with nothing saved is Empty.
        assertEquals(TvNumberPresets.ShortPress.Play("a"), TvNumberPresets.resolveShortPress(0, presets, known))
        assertEquals(TvNumberPresets.ShortPress.Unavailable(2), TvNumberPresets.resolveShortPress(2, presets, known))
        assertEquals(TvNumberPresets.ShortPress.Empty(5), TvNumberPresets.resolveShortPress(5, presets, known))

        // A blank current station id gives NoCurrentStation, even for a free slot.
        assertEquals(TvNumberPresets.LongPress.NoCurrentStation, TvNumberPresets.resolveLongPress(5, " ", presets))
        assertEquals(TvNumberPresets.LongPress.Save(5, "a"), TvNumberPresets.resolveLongPress(5, "a", presets))
        assertEquals(TvNumberPresets.LongPress.AlreadySaved(0), TvNumberPresets.resolveLongPress(0, "a", presets))
        // A slot already holding another station asks before replacing it. The result carries the
        // slot, the old id and the new id.
        assertEquals(TvNumberPresets.LongPress.ConfirmReplace(2, "b", "a"), TvNumberPresets.resolveLongPress(2, "a", presets))

        // A held digit fires either the long press or the short one, never both.
        val tracker = TvLongPressTracker()
        tracker.onDown(3)
        // A repeated onDown for the same digit, as a held key repeats, is what makes consumeLong
        // report a long press.
        tracker.onDown(3)
        assertEquals(true, tracker.consumeLong(3))
        // Once the long press is consumed, onUp returns null, so no short press follows.
        assertNull(tracker.onUp(3))
        tracker.onDown(4)
        // A single down and up returns the digit as a short press.
        assertEquals(4, tracker.onUp(4))
    }

    @Test
    fun focusVisualsAndIdleDimming() {
        assertEquals(1.0f, TvFocusMath.scaleFor(true))
        // A focused item gets a 4 dp outline and 18 dp elevation. An unfocused one gets a 2 dp
        // outline at 10% alpha.
        assertEquals(4, TvFocusMath.outlineWidthDpFor(true))
        assertEquals(2, TvFocusMath.outlineWidthDpFor(false))
        assertEquals(18, TvFocusMath.elevationDpFor(true))
        assertEquals(0.10f, TvFocusMath.outlineAlphaFor(false))

        assertEquals(TvDisplayIdleState.ACTIVE, TvDisplaySafetyPolicy.stateFor(44_999))
        // stateFor takes idle milliseconds. 44 999 is still ACTIVE, IDLE starts at exactly 45 000,
        // and 180 000 is DEEP_IDLE.
        assertEquals(TvDisplayIdleState.IDLE, TvDisplaySafetyPolicy.stateFor(45_000))
        assertEquals(TvDisplayIdleState.DEEP_IDLE, TvDisplaySafetyPolicy.stateFor(180_000))
        // IDLE dims only the chrome, to 35%. Static content stays at full alpha until DEEP_IDLE,
        // where it drops to 30%.
        assertEquals(0.35f, TvDisplaySafetyPolicy.chromeAlpha(TvDisplayIdleState.IDLE))
        assertEquals(1f, TvDisplaySafetyPolicy.staticContentAlpha(TvDisplayIdleState.IDLE))
        assertEquals(0.30f, TvDisplaySafetyPolicy.staticContentAlpha(TvDisplayIdleState.DEEP_IDLE))

        // With the same second argument, the bar is hidden on the Player screen and shown on Home.
        assertEquals(false, TvQuickPlayerBarVisibility.isVisible(TvDestination.Player, true))
        assertEquals(true, TvQuickPlayerBarVisibility.isVisible(TvDestination.Root.Home, true))
        // The grouped settings hold the same rows as the flat list, in the same order.
        assertEquals(TvSetting.visibleOnTv(true), TvSetting.groupedOnTv(true).values.flatten())
        assertEquals(TvSetting.visibleOnTv(false), TvSetting.groupedOnTv(false).values.flatten())
    }

    @Test
    fun homeRowsFollowSectionsThenBrowseTilesThenAllStations() {
        // Only a, b and c resolve; x is an id the resolver returns null for.
        val byId = listOf("a", "b", "c").associateWith(::station)
        val rows = TvHomeRows.fromSections(
            sections = listOf(
                HomeSection("fav", HomeSectionType.FAVORITES, "fav", listOf("a", "x", "a", "b")),
                HomeSection("gone", HomeSectionType.RECENT, "rec", listOf("x")),
                HomeSection("genre", HomeSectionType.GENRE, "genre", listOf("c"), argument = "Jazz"),
            ),
            resolve = byId::get,
            countries = listOf(CountryOption("SI", "Slovenia", 5), CountryOption("AT", "austria", 9), CountryOption("XX", "None", 0)),
            categories = emptyList<CategoryOption>(),
            allStations = byId.values.toList(),
            maxPerRow = 2,
        )
        // The RECENT section resolves to nothing and yields no row. The empty categories list
        // yields no categories row. The country and all-stations rows come after the section rows.
        assertEquals(listOf("row_fav", "row_genre", "row_countries", "row_all"), rows.map { it.id })
        // Unresolved and repeated ids are dropped and the row is capped at maxPerRow: a, x, a, b
        // becomes a, b.
        assertEquals(listOf("a", "b"), rows[0].stations.map { it.id })
        assertEquals(TvDestination.Root.Favorites, rows[0].opensDestination)
        assertEquals(TvDestination.CategoryStations("Jazz", "Jazz"), rows[1].opensDestination)
        // AT (9 stations) comes before SI (5), and XX, with 0 stations, gets no tile.
        assertEquals(listOf("AT", "SI"), rows[2].tiles.map { (it.destination as TvDestination.CountryStations).code })
        assertEquals(TvHomeRow.Kind.AllStations, rows[3].kind)
        // The all-stations row is capped at maxPerRow too: 2 of the 3 stations.
        assertEquals(2, rows[3].stations.size)
    }
}
