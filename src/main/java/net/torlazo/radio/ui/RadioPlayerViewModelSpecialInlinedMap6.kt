package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity

class RadioPlayerViewModelSpecialInlinedMap6(
    private val unsafeTransformInlined: Flow<UserPreferences>
) : Flow<TvVisualizerIntensity> {
    /**
     * Upstream suspends on each emit until the downstream collector returns; one intensity per
     * preferences value, duplicates kept.
     */
    override suspend fun collect(collector: FlowCollector<TvVisualizerIntensity>) {
        unsafeTransformInlined.collect(
            RadioPlayerViewModelSpecialInlinedMap6Collector<UserPreferences>(collector)
        )
    }
}
