package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class AutoStartSecondsFlow(private val source: Flow<*>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // The unchecked cast lets a star-projected source be collected; each element's type is
        // checked only in emit.
        source.collect(AutoStartSecondsFlowCollector<Any?>(collector) as FlowCollector<Any?>)
    }
}
