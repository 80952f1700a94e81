/*
 * Names the layouts that the recent and favourite station collections can take.
 */
package net.torlazo.radio.ui

internal enum class PlayerCollectionsPresentation {
    BothRows,
    SingleWithSelector,
    SingleRow,
    Hidden,
}
