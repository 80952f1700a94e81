/*
 * Unit tests without Robolectric for the ambient mode's decision objects: the auto-change gate,
 * preset advancing, the automation pool and favourites, transition timing, and the key and
 * select-press rules. Every call gets explicit inputs, namely a three-id registry, fixed random
 * draws and fixed millisecond timestamps, so each expected value can be traced by hand. The
 * transition and select-press checks are ordered steps, each feeding the previous state or object
 * into the next call.
 */
package net.torlazo.radio.tv.visualizer

import net.torlazo.radio.tv.AmbientKeyAction
import net.torlazo.radio.tv.TvAmbientKeys
import net.torlazo.radio.tv.TvAmbientSelectPress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ambient mode's automation, transition and key rules. */
class TvVisualizerRulesTest {
    /**
     * Registry order a, b, c, which fixes what "next", "previous" and wrap-around mean below.
     */
    private val ids = listOf("a", "b", "c")

    /**
     * Fixes every other condition to the state that allows auto-change, so each assertion flips a
     * single input.
     */
    private fun gate(mode: TvVisualizerPresetMode = TvVisualizerPresetMode.AUTO, casting: Boolean = false, interval: Int = 60) =
        TvAutoChangeGate.enabled(mode, ambientOpen = true, isResumed = true, isLocalPlaying = true, isCasting = casting,
            isSelectorOpen = false, isDialogOpen = false, hasPlaybackError = false, intervalSeconds = interval)

    @Test
    fun automationAdvancesThroughTheGatedPool() {
        assertTrue(gate())
        assertFalse(gate(mode = TvVisualizerPresetMode.MANUAL))
        assertFalse(gate(casting = true))
        // Only interval values the gate accepts enable it: 60 passes and 45 does not.
        assertFalse(gate(interval = 45)) // a stale stored interval keeps the timer off

        // MANUAL mode never advances by itself, so the result is null.
        assertNull(TvVisualizerAutomation.advance(TvVisualizerPresetMode.MANUAL, "a", ids) { 0.0 })
        // AUTO steps in registry order and wraps from the last id, "c", back to "a".
        assertEquals("a", TvVisualizerAutomation.advance(TvVisualizerPresetMode.AUTO, "c", ids) { 0.0 })
        // A current id missing from the registry starts again at the first id.
        assertEquals("a", TvVisualizerAutomation.advance(TvVisualizerPresetMode.AUTO, "gone", ids) { 0.0 })
        // Stepping back from the first id wraps to the last.
        assertEquals("c", TvVisualizerAutomation.prevInOrder("a", ids))
        // RANDOM never repeats the current preset; out-of-range draws stay in range.
        assertEquals("c", TvVisualizerAutomation.advance(TvVisualizerPresetMode.RANDOM, "a", ids) { 0.7 })
        // A NaN draw is expected to pick "b".
        assertEquals("b", TvVisualizerAutomation.advance(TvVisualizerPresetMode.RANDOM, "a", ids) { Double.NaN })
        // A draw above 1 still yields a valid id, here "c".
        assertEquals("c", TvVisualizerAutomation.advance(TvVisualizerPresetMode.RANDOM, "a", ids) { 5.0 })
        // An empty registry gives no next preset in any mode.
        assertNull(TvVisualizerAutomation.advance(TvVisualizerPresetMode.AUTO, "a", emptyList()) { 0.0 })

        // A stale or emptied pool store falls back to every preset; the last one can't be disabled.
        assertEquals(ids, TvVisualizerAutomationPool.resolve(ids, setOf("gone")))
        // Disabling the only enabled id returns the set unchanged.
        assertEquals(setOf("b"), TvVisualizerAutomationPool.toggled(ids, setOf("b"), "b", enable = false))
        // Favourites cycle in registry order, not set order.
        assertEquals("c", TvVisualizerFavorites.nextFavorite("a", ids, setOf("c", "a")))
        assertEquals("a", TvVisualizerFavorites.nextFavorite("c", ids, setOf("c", "a")))
        assertEquals("c", TvVisualizerFavorites.prevFavorite("b", ids, setOf("c", "a")))
        // With no favourites, there is nothing to cycle to.
        assertNull(TvVisualizerFavorites.nextFavorite("a", ids, emptySet()))
    }

    @Test
    fun transitionsDarkFadeAroundGlAndRetargetFromTheVisiblePreset() {
        // The transition kind depends on the preset pair: neon to logo crossfades, while a move to
        // the solar flare dark-fades.
        val neon = TvVisualizerPresets.NEON_SPECTRUM
        val logo = TvVisualizerPresets.LOGO_REACTOR
        val solar = TvVisualizerPresets.SOLAR_FLARE
        val settled = TvTransitionState.settled(neon)
        // Requesting the preset that is already settled returns the very same state object, so no
        // transition starts.
        assertSame(settled, TvTransitionController.request(settled, neon, 0L))

        val toLogo = TvTransitionController.request(settled, logo, 100L)
        assertEquals(TransitionKind.CROSSFADE, toLogo.kind)
        // 500 ms into the crossfade that began at 100, both presets are still mounted.
        assertEquals(listOf(neon, logo), TvTransitionController.mountedIds(toLogo, 600L))
        // Picking the in-flight target again keeps the running animation.
        assertSame(toLogo, TvTransitionController.request(toLogo, logo, 300L))
        // Re-target mid-fade: from what is still visible (neon), with a fresh clock.
        val toSolar = TvTransitionController.request(toLogo, solar, 400L)
        // The new transition starts from neon, not from logo, because neon is still what is
        // visible.
        assertEquals(neon, toSolar.fromId)
        assertEquals(TransitionKind.DARK_FADE, toSolar.kind)
        // Counted from the re-target at 400, neon stays mounted for 499 ms and is swapped for the
        // solar flare at 500 ms, the middle of the dark fade.
        assertEquals(listOf(neon), TvTransitionController.mountedIds(toSolar, 899L))
        assertEquals(listOf(solar), TvTransitionController.mountedIds(toSolar, 900L))
        // The cover is fully dark at 500 ms elapsed and half clear at 750 ms, partway through the
        // second half of the fade.
        assertEquals(1f, TvPresetTransition.darkFadeCover(500L))
        assertEquals(0.5f, TvPresetTransition.darkFadeCover(750L))
        assertSame(toSolar, TvTransitionController.tick(toSolar, 1399L))
        // The state settles at 1000 ms after the request, not before.
        assertEquals(TvTransitionState.settled(solar), TvTransitionController.tick(toSolar, 1400L))
        // Picking the still-visible preset settles at once, with no reverse fade.
        assertEquals(settled, TvTransitionController.request(toSolar, neon, 500L))
    }

    @Test
    fun ambientKeysAndSelectPress() {
        // Local helper that always passes true as the second argument and chooses the visible and
        // reveal flags per call.
        fun down(key: Int, visible: Boolean = false, reveal: Boolean = false) = TvAmbientKeys.decide(key, true, visible, reveal)
        assertEquals(AmbientKeyAction.Exit, down(TvAmbientKeys.BACK, reveal = true))
        // Raw key code 85 maps to a media action while the reveal flag is set.
        assertEquals(AmbientKeyAction.MediaAction, down(85, reveal = true))
        // The same code with false in the second argument is swallowed.
        assertEquals(AmbientKeyAction.Swallow, TvAmbientKeys.decide(85, false, false, false))
        // Raw code 24 passes through with both flags off.
        assertEquals(AmbientKeyAction.PassThrough, down(24))
        assertEquals(AmbientKeyAction.SelectKey, down(23, reveal = true))
        assertEquals(AmbientKeyAction.Swallow, down(TvAmbientKeys.DPAD_LEFT, reveal = true))
        assertEquals(AmbientKeyAction.PresetPrev, down(TvAmbientKeys.DPAD_LEFT))
        assertEquals(AmbientKeyAction.PresetNext, down(TvAmbientKeys.DPAD_RIGHT))
        // Once controls are visible, D-pad right no longer changes the preset. It resets the timer
        // and lets the key through.
        assertEquals(AmbientKeyAction.ResetTimerAndPass, down(TvAmbientKeys.DPAD_RIGHT, visible = true))
        assertEquals(AmbientKeyAction.IntensityUp, down(TvAmbientKeys.DPAD_UP))
        // Only preset actions are consumed here. The reset-and-pass action leaves the key for
        // others to handle.
        assertTrue(TvAmbientKeys.consumes(AmbientKeyAction.PresetNext))
        assertFalse(TvAmbientKeys.consumes(AmbientKeyAction.ResetTimerAndPass))

        // A single object is reused across the steps below, so each step depends on the state left
        // by the one before.
        val press = TvAmbientSelectPress()
        // With controls hidden, the down is claimed, and the following up reveals the controls.
        assertTrue(press.onDown(0, controlsVisible = false))
        assertEquals(TvAmbientSelectPress.Short.RevealControls, press.onUp(controlsVisible = false))
        // With controls already visible, the down is not claimed, and the following up activates
        // the focused button.
        assertFalse(press.onDown(0, controlsVisible = true))
        assertEquals(TvAmbientSelectPress.Short.ActivateFocusedButton, press.onUp(controlsVisible = true))
        // A long press fires once; auto-repeat keeps its key-up consume-only.
        press.onDown(0, controlsVisible = true)
        // The first threshold crossing fires the long press, and a second crossing in the same
        // press does not.
        assertTrue(press.onThreshold())
        assertFalse(press.onThreshold())
        // A down whose first argument is 3 is treated as a repeat, so its up only consumes the
        // key.
        press.onDown(3, controlsVisible = true)
        assertEquals(TvAmbientSelectPress.Short.ConsumeOnly, press.onUp(controlsVisible = true))
        // An up that has no down is consumed as well.
        assertEquals(TvAmbientSelectPress.Short.ConsumeOnly, press.onUp(controlsVisible = true)) // no down
    }
}
