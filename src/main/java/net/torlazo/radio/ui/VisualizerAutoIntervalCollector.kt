/*
 * Maps each incoming UserPreferences to a TvVisualizerAutoInterval built from its
 * visualizerAutoChangeSeconds, then hands it to the wrapped downstream collector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector

import net.torlazo.radio.data.local.UserPreferences
import net.torlazo.radio.tv.visualizer.TvVisualizerAutoInterval

class VisualizerAutoIntervalCollector<T>(
    private val downstream: FlowCollector<TvVisualizerAutoInterval>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a UserPreferences throws ClassCastException here, so nothing reaches
        // downstream.
        val preferences = value as UserPreferences
        downstream.emit(TvVisualizerAutoInterval.fromSeconds(preferences.visualizerAutoChangeSeconds))
    }
}
