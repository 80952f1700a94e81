/*
 * Turns a UserPreferences flow into a flow of the visualizer favorite id sets.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences

class FavoriteIdsFlow(
    private val upstream: Flow<UserPreferences>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call collects upstream again and suspends until upstream completes or is
        // cancelled.
        upstream.collect(FavoriteIdsCollector(collector))
    }
}
