/*
 * Forwards each upstream element's ambientAutoStartSeconds value to the downstream Int collector.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.local.UserPreferences

class AutoStartSecondsFlowCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any element that is not UserPreferences makes this cast throw.
        downstream.emit((value as UserPreferences).ambientAutoStartSeconds)
    }
}
