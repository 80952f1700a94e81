/*
 * Exposes the numberPresets map from each UserPreferences emission as a separate flow.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences

class NumberPresetsFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<Map<Int, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, String>>) {
        // Each collect subscribes to upstream again and wraps the caller's collector.
        upstream.collect(NumberPresetsCollector(collector))
    }
}
