package net.torlazo.radio.tv

import android.view.KeyEvent

/**
 * Centralized remote key handling for TV Ambient Mode: the one place that maps
 * a key to an ambient action.
 *
 * Rules:
 * - Back → exit ambient.
 * - Media keys → media action on key-down, swallowed on key-up.
 * - Volume keys and number keys are never swallowed.
 * - Enter / D-pad center → [AmbientKeyAction.SelectKey].
 * - With revealSwallow set, D-pad keys are swallowed.
 * - Up/Down → intensity up/down.
 * - Left/Right while controls are hidden → preset prev/next; while controls are
 *   shown, pass through and reset the controls timer.
 *
 * [decide] only picks the [AmbientKeyAction]; [consumes] separately classifies
 * which actions the preview handler must swallow.
 */
internal object TvAmbientKeys {
    // Android TV DPAD / KEYCODE constants used by the ambient key policy.
    const val DPAD_DOWN = 20
    const val BACK = 4
    const val DPAD_UP = 19
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    /** Enter / D-pad center keys. */
    val SELECT = setOf(23, 66, 160) // DPAD_CENTER, ENTER, NUMPAD_ENTER
    /**
     * DPAD also contains SELECT. Select keys are matched earlier in decide, so revealSwallow never
     * swallows them.
     */
    val DPAD = setOf(DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT) + SELECT
    /** Media keys. */
    val MEDIA = setOf(85, 126, 127, 87, 88) // PLAY_PAUSE, PLAY, PAUSE, NEXT, PREV
    /** Volume keys are NEVER swallowed. */
    val VOLUME = setOf(24, 25, 164) // VOL_UP, VOL_DOWN, VOL_MUTE
    /** Number keys are NEVER swallowed. */
    val NUMBERS = (KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9).toSet() +
        (KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9).toSet()

    /**
     * @param keyCode  the pressed key.
     * @param isDown   true on ACTION_DOWN, false on ACTION_UP.
     * @param controlsVisible current Leanback overlay state. Left/Right are
     *   contextual: hidden = presets, visible = control focus navigation.
     * @param revealSwallow when true, D-pad keys are swallowed.
     */
    fun decide(keyCode: Int, isDown: Boolean, controlsVisible: Boolean, revealSwallow: Boolean): AmbientKeyAction = when {
        // Back is tested first, so it exits even while revealSwallow is set.
        keyCode == BACK -> AmbientKeyAction.Exit
        // Media keys come before the D-pad checks, so revealSwallow never blocks them.
        keyCode in MEDIA -> if (isDown) AmbientKeyAction.MediaAction else AmbientKeyAction.Swallow
        // Volume + numbers are explicitly NEVER touched — exclude them before D-pad.
        keyCode in VOLUME || keyCode in NUMBERS -> AmbientKeyAction.PassThrough
        // Enter / D-pad center: short vs. long press is resolved by the caller.
        keyCode in SELECT -> AmbientKeyAction.SelectKey
        // This swallows both down and up events and takes priority over intensity and preset
        // handling.
        keyCode in DPAD && revealSwallow -> AmbientKeyAction.Swallow
        // The key-up is swallowed so the release of a handled press never reaches the focused
        // control.
        keyCode == DPAD_UP -> if (isDown) AmbientKeyAction.IntensityUp else AmbientKeyAction.Swallow
        keyCode == DPAD_DOWN -> if (isDown) AmbientKeyAction.IntensityDown else AmbientKeyAction.Swallow
        // Left/Right: presets while controls are hidden; while controls are
        // visible they pass through and restart the controls timer.
        keyCode == DPAD_LEFT -> when {
            // The key-up always passes through, even when its key-down changed the preset.
            !isDown -> AmbientKeyAction.PassThrough
            controlsVisible -> AmbientKeyAction.ResetTimerAndPass
            else -> AmbientKeyAction.PresetPrev
        }
        keyCode == DPAD_RIGHT -> when {
            !isDown -> AmbientKeyAction.PassThrough
            controlsVisible -> AmbientKeyAction.ResetTimerAndPass
            else -> AmbientKeyAction.PresetNext
        }
        else -> AmbientKeyAction.PassThrough
    }

    /** Whether the preview handler must SWALLOW the key (so it does not also
     *  reach the focused control). `ResetTimerAndPass` passes through while
     *  restarting the controls timer. */
    fun consumes(action: AmbientKeyAction): Boolean = when (action) {
        // This when covers every action, so any new AmbientKeyAction must be classified here
        // before it compiles.
        AmbientKeyAction.RevealAndFocusPlay,
        AmbientKeyAction.PresetPrev,
        AmbientKeyAction.PresetNext,
        AmbientKeyAction.IntensityUp,
        AmbientKeyAction.IntensityDown,
        AmbientKeyAction.MediaAction,
        AmbientKeyAction.Swallow -> true
        // Exit and SelectKey are not swallowed by this classification. Their handling is left to
        // the caller.
        AmbientKeyAction.ResetTimerAndPass,
        AmbientKeyAction.PassThrough,
        AmbientKeyAction.Exit,
        AmbientKeyAction.SelectKey -> false
    }
}
