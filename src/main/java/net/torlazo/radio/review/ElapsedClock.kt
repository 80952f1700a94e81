package net.torlazo.radio.review

/**
 * Monotonic elapsed-time clock in milliseconds.
 */
interface ElapsedClock {
    /**
     * Only differences between readings are used, so the starting value does not matter.
     */
    fun elapsedRealtimeMs(): Long
}
