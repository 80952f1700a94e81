/*
 * Plain enum of four summary values; declaration order sets their ordinals, with PLAYABLE first.
 */
package net.torlazo.radio.data.health

enum class StationProbeSummary {
    PLAYABLE,
    PARTIALLY_PLAYABLE,
    UNAVAILABLE,
    UNKNOWN,
}
