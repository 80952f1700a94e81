/*
 * Forwards each upstream value downstream as only its numberPresets map, one emission per received
 * value.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences

class NumberPresetsCollector<T>(
    private val downstream: FlowCollector<Map<Int, String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as UserPreferences).numberPresets)
    }
}
