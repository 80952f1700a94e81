/*
 * Passes on only the visualizerFavoriteIds set from each UserPreferences value, with one
 * downstream emission per upstream value.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences

class FavoriteIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<UserPreferences> {
    override suspend fun emit(value: UserPreferences) {
        downstream.emit(value.visualizerFavoriteIds)
    }
}
