/*
 * Clock whose reading stays fixed until advance adds byMs to the stored time.
 */
package net.torlazo.radio.review

/** A manually-advanceable [ElapsedClock]. */
class FakeElapsedClock(private var now: Long = 0L) : ElapsedClock {
    override fun elapsedRealtimeMs(): Long = now
    fun advance(byMs: Long) {
        now += byMs
    }
}
