/*
 * Narrows a stream of settings snapshots to their sleep-timer deadline by wrapping each downstream
 * collector in SleepTimerDeadlineCollector.
 */
package net.torlazo.radio.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SleepTimerDeadlineFlow(
    private val source: Flow<UserPreferences>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(SleepTimerDeadlineCollector(collector))
    }
}
