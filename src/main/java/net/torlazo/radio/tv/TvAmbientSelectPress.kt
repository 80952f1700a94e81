package net.torlazo.radio.tv

/**
 * Enter / D-pad-center semantics for ambient mode, pure. A short press reveals
 * hidden controls or activates the focused control once they are visible. A
 * long press (>= [thresholdMs]) fires once via [onThreshold] and makes the
 * following key-up consume-only.
 *
 * Built on [TvLongPressTracker], tracking the press under key id [OK].
 */
class TvAmbientSelectPress(val thresholdMs: Long = 800L) {

    enum class Short { RevealControls, ActivateFocusedButton, ConsumeOnly }

    private val tracker = TvLongPressTracker(thresholdMs)
    private var longFired = false

    private companion object {
        const val OK = 0
    }

    /** True while a Select/OK press is in flight (threshold elapsed or not). */
    fun isArmed(): Boolean = tracker.activeDigit == OK

    /**
     * Register a Select/OK key-down. Returns whether the caller should swallow
     * the event (only while controls are hidden).
     */
    fun onDown(repeatCount: Int, controlsVisible: Boolean): Boolean {
        // Read this before tracker.onDown, which arms the tracker.
        val fresh = !isArmed()
        tracker.onDown(OK)
        // Only a fresh repeat-0 down clears longFired. Auto-repeat downs during a hold keep it
        // set, so that hold's key-up stays consume-only.
        if (fresh && repeatCount == 0) longFired = false
        return !controlsVisible
    }

    /** Whether the handler should start a hold timer for this down event. True
     *  only on the fresh press (repeat 0). */
    fun shouldStartTimer(repeatCount: Int): Boolean = repeatCount == 0

    /** Threshold elapsed while still held — true exactly once per long press. */
    fun onThreshold(): Boolean {
        val fired = tracker.consumeLong(OK)
        if (fired) longFired = true
        return fired
    }

    /** Register the key-up. A fired long press (or an up without a tracked
     *  down) only consumes the key. */
    fun onUp(controlsVisible: Boolean): Short {
        val sawDown = tracker.onUp(OK) != null
        val fired = longFired
        // Cleared on every key-up, so the next press starts clean whatever this one did.
        longFired = false
        if (fired || !sawDown) return Short.ConsumeOnly
        // Plain short press.
        return if (controlsVisible) Short.ActivateFocusedButton else Short.RevealControls
    }

    /** Cancel silently any in-flight press. */
    fun cancel() {
        tracker.cancel()
        longFired = false
    }
}
