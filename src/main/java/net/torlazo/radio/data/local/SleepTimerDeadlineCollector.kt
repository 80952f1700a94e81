package net.torlazo.radio.data.local

import kotlinx.coroutines.flow.FlowCollector

/** Forwards only the sleep-timer deadline of each settings snapshot. */
class SleepTimerDeadlineCollector<T>(
    private val downstream: FlowCollector<Long?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null when no sleep timer is set, since the snapshot already maps non-positive deadlines
        // to null.
        downstream.emit((value as UserPreferences).sleepTimerDeadlineEpochMs)
    }
}
