package net.torlazo.radio.util

/**
 * Wall-clock time source in epoch milliseconds, so that time can be controlled in tests.
 */
interface Clock {
    fun nowMs(): Long
}

/** The system's wall clock. */
object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
