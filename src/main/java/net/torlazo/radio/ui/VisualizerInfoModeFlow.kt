/*
 * Turns a UserPreferences flow into a flow of TvVisualizerInfoMode values. Collecting it collects
 * the source and maps every emission through VisualizerInfoModeCollector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerInfoMode

class VisualizerInfoModeFlow(
    private val source: Flow<UserPreferences>
) : Flow<TvVisualizerInfoMode> {
    override suspend fun collect(collector: FlowCollector<TvVisualizerInfoMode>) {
        // Suspends until the source finishes, and each downstream emit completes before the next
        // preference value is taken.
        source.collect(
            VisualizerInfoModeCollector<UserPreferences>(collector)
        )
    }
}
