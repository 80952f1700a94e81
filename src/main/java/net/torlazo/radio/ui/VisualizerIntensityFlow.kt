/*
 * Turns a UserPreferences flow into a flow of TvVisualizerIntensity values. Collecting it collects
 * the source and maps every emission through VisualizerIntensityCollector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity

class VisualizerIntensityFlow(
    private val source: Flow<UserPreferences>
) : Flow<TvVisualizerIntensity> {
    override suspend fun collect(collector: FlowCollector<TvVisualizerIntensity>) {
        // Suspends until the source finishes, and each downstream emit completes before the next
        // preference value is taken.
        source.collect(
            VisualizerIntensityCollector<UserPreferences>(collector)
        )
    }
}
