/*
 * Enumerates the catalog load states, some of which say whether station data is available.
 */
package net.torlazo.radio.data.model

enum class CatalogStatus {
    Loading,
    Ready,
    Refreshing,
    OfflineWithData,
    ErrorWithoutData,
}
