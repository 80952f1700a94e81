package net.torlazo.radio.tv

/**
 * Pure key-event state machine that separates a short press of a digit key from a held
 * (long-press) of the same digit.
 *
 * Invariants enforced here:
 *  - exactly one of [consumeLong] / [onUp] fires per held digit — never both;
 *  - a short tap fires the digit once via [onUp] when no long-press was seen;
 *  - repeated DOWNs for the already-held digit are swallowed (return true) without resetting state;
 *  - [cancel] clears all state without firing.
 *
 * Long-press detection is left to the caller; no timer lives here.
 */
class TvLongPressTracker(
    // Informational only; this class runs no timer.
    val thresholdMs: Long = 800L
) {
    private var heldDigit: Int? = null
    private var longConsumed = false

    /** The digit currently physically held down, or null. */
    val activeDigit: Int? get() = heldDigit

    /**
     * Records a physical press. Repeats for the held digit are swallowed (returns true)
     * without resetting state. Otherwise records the new digit and returns true.
     */
    fun onDown(digit: Int): Boolean {
        // Key auto-repeat sends more DOWNs for the held digit. Keeping longConsumed here stops a
        // consumed long-press from also firing as a short tap.
        if (heldDigit == digit) return true
        // A different digit replaces the held one. The earlier digit's UP then returns null, so it
        // never fires.
        heldDigit = digit
        longConsumed = false
        return true
    }

    /**
     * Marks the held digit as a long-press. Returns true if this digit was not yet consumed
     * (first time). Repeated calls for the same digit return false.
     */
    fun consumeLong(digit: Int): Boolean {
        // Ignored unless this digit is the one held.
        if (heldDigit != digit || longConsumed) return false
        longConsumed = true
        return true
    }

    /**
     * Records release of [digit] and returns the digit to fire as a short press, or null if a
     * long-press was already consumed or no matching DOWN was recorded.
     */
    fun onUp(digit: Int): Int? {
        // An UP after cancel, or after another digit took over, fires nothing and leaves state as
        // is.
        if (heldDigit != digit) return null
        val shouldFireShort = !longConsumed
        heldDigit = null
        longConsumed = false
        return if (shouldFireShort) digit else null
    }

    /** Clears internal state without firing. */
    fun cancel() {
        heldDigit = null
        longConsumed = false
    }
}
