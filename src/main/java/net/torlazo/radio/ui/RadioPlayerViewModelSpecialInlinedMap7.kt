package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerInfoMode

class RadioPlayerViewModelSpecialInlinedMap7(
    private val unsafeTransformInlined: Flow<UserPreferences>
) : Flow<TvVisualizerInfoMode> {
    /**
     * Cold: every collect re-collects the preferences source, emitting one info mode per value,
     * repeats included.
     */
    override suspend fun collect(collector: FlowCollector<TvVisualizerInfoMode>) {
        unsafeTransformInlined.collect(
            RadioPlayerViewModelSpecialInlinedMap7Collector<UserPreferences>(collector)
        )
    }
}
