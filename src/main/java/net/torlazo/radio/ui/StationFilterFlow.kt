package net.torlazo.radio.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.model.CatalogSnapshot

/**
 * Passes the catalog flow through a filtering collector bound to the requested station id.
 */
class StationFilterFlow(
    private val upstream: Flow<CatalogSnapshot>,
    private val stationId: String,
) : Flow<CatalogSnapshot> {
    /**
     * Every collect call starts a new upstream collection with its own filtering collector, so
     * this flow can be collected more than once.
     */
    override suspend fun collect(collector: FlowCollector<CatalogSnapshot>) {
        upstream.collect(TvHomeFilterCollector(collector, stationId))
    }
}
