package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode

class VisualizerPresetModeFlow(private val source: Flow<*>) : Flow<TvVisualizerPresetMode> {
    override suspend fun collect(collector: FlowCollector<TvVisualizerPresetMode>) {
        // Flow<*> accepts any source; a wrong element type only fails at collection time, per element.
        source.collect(VisualizerPresetModeFlowCollector<Any?>(collector))
    }
}
