package net.torlazo.radio.data.remote

import net.torlazo.radio.data.model.RadioStation

/** A fetched catalog; [sourceLabel] names where it came from and is shown as the catalog source. */
data class RemoteCatalogLoad(
    val stations: List<RadioStation>,
    val sourceLabel: String,
)
