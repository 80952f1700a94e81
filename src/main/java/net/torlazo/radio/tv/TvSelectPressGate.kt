package net.torlazo.radio.tv

/**
 * Prevents Enter/OK from activating a station when the same key-down that opened a modal is
 * followed by key-up on the newly focused row. A key-up fires only after this gate has seen a
 * fresh key-down (repeat count 0).
 */
class TvSelectPressGate {
    private var armed = false

    fun onDown(repeatCount: Int) {
        // Auto-repeat downs do not arm, so holding the key never fires.
        if (repeatCount == 0) armed = true
    }

    /** Returns true when this key-up may dispatch the focused row's click. */
    fun onUp(): Boolean {
        val shouldFire = armed
        // Disarming on every up means one fresh down yields at most one click.
        armed = false
        return shouldFire
    }

    fun cancel() {
        // The next up is ignored until another fresh down arrives.
        armed = false
    }
}
