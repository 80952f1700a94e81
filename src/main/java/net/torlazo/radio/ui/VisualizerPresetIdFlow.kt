package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VisualizerPresetIdFlow(private val source: Flow<*>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Source is Flow<*>; non-UserPreferences elements fail inside emit.
        source.collect(VisualizerPresetIdFlowCollector<Any?>(collector))
    }
}
