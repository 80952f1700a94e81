/*
 * Maps each incoming UserPreferences to a TvVisualizerIntensity read from its stored
 * visualizerIntensity, then hands it to the wrapped downstream collector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerIntensity

class VisualizerIntensityCollector<T>(
    private val downstream: FlowCollector<TvVisualizerIntensity>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a UserPreferences throws ClassCastException here, so nothing reaches
        // downstream.
        val preferences = value as UserPreferences
        downstream.emit(TvVisualizerIntensity.fromStorage(preferences.visualizerIntensity))
    }
}
