package net.torlazo.radio.data.local

import net.torlazo.radio.data.model.RadioStation

/** Source of the catalog shipped with the app; used when no cached catalog exists. */
interface BundledStationSource {
    /** Loads the bundled catalog; may throw when it cannot be read. */
    fun loadStations(): BundledCatalogLoad
}

/** Result of a bundled load: the stations and the parser's entry counts. */
data class BundledCatalogLoad(
    val stations: List<RadioStation>,
    val rawCount: Int,
    val invalidCount: Int,
)
