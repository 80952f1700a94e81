package net.torlazo.radio.ui

import kotlinx.coroutines.flow.FlowCollector
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.data.model.CatalogStatus

internal class TvHomeFilterCollector(
    private val collector: FlowCollector<CatalogSnapshot>,
    private val stationId: String,
) : FlowCollector<CatalogSnapshot> {
    /**
     * Forwards matching snapshots unchanged and drops the rest, so downstream waits rather than
     * seeing an unsettled catalog that lacks the station.
     */
    override suspend fun emit(value: CatalogSnapshot) {
        // Pass through snapshots that contain the station, or once the catalog
        // has settled (ready, offline with data, or failed without data).
        val containsStation = value.stations.any { it.id == stationId }
        if (containsStation ||
            value.status == CatalogStatus.Ready ||
            value.status == CatalogStatus.OfflineWithData ||
            value.status == CatalogStatus.ErrorWithoutData
        ) {
            collector.emit(value)
        }
    }
}
