/*
 * Pairs a station list with its catalog status, source label, optional messages and last refresh
 * time.
 */
package net.torlazo.radio.data.model

data class CatalogSnapshot(
    val stations: List<RadioStation>,
    val status: CatalogStatus,
    val sourceLabel: String,
    val warningMessage: String? = null,
    val errorMessage: String? = null,
    val lastSuccessfulRefreshEpochMs: Long? = null,
)
