/*
 * Converts each upstream UserPreferences element's stored visualizerPresetMode into a
 * TvVisualizerPresetMode through fromStorage and emits it downstream.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerPresetMode

class VisualizerPresetModeFlowCollector<T>(
    private val downstream: FlowCollector<TvVisualizerPresetMode>,
) : FlowCollector<T> {
    /**
     * An exception thrown here propagates out and ends collection of the source.
     */
    override suspend fun emit(value: T) {
        // Stored mode string is mapped back to the enum
        downstream.emit(TvVisualizerPresetMode.fromStorage((value as UserPreferences).visualizerPresetMode))
    }
}
