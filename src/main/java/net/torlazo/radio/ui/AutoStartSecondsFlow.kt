package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoStartSecondsFlow(private val source: Flow<*>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A star-projected source can be collected; each element's type is checked only in emit.
        source.collect(AutoStartSecondsFlowCollector<Any?>(collector))
    }
}
