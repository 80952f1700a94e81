package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class VisualizerPresetIdFlow(private val source: Flow<*>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Source is Flow<*>, so the collector is cast; non-UserPreferences elements fail inside
        // emit.
        source.collect(VisualizerPresetIdFlowCollector<Any?>(collector) as FlowCollector<Any?>)
    }
}
