/*
 * Turns a UserPreferences flow into a flow of TvVisualizerAutoInterval values. Collecting it
 * collects the source and maps every emission through VisualizerAutoIntervalCollector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerAutoInterval

class VisualizerAutoIntervalFlow(
    private val source: Flow<UserPreferences>
) : Flow<TvVisualizerAutoInterval> {
    override suspend fun collect(collector: FlowCollector<TvVisualizerAutoInterval>) {
        // Suspends until the source finishes, and each downstream emit completes before the next
        // preference value is taken.
        source.collect(
            VisualizerAutoIntervalCollector<UserPreferences>(collector)
        )
    }
}
