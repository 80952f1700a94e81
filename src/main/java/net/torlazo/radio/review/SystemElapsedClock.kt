/*
 * Supplies elapsed milliseconds since boot from Android's SystemClock, including deep sleep.
 */
package net.torlazo.radio.review

import android.os.SystemClock

object SystemElapsedClock : ElapsedClock {
    override fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()
}
