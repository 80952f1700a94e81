/*
 * Forwards each upstream element's visualizerPresetId, which may be null, to the downstream
 * collector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences

class VisualizerPresetIdFlowCollector<T>(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value is emitted downstream before the next upstream element is read.
        downstream.emit((value as UserPreferences).visualizerPresetId)
    }
}
