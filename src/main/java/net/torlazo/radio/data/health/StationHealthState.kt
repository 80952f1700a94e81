package net.torlazo.radio.data.health

/**
 * Derived local playback-behavior state for a station. Always derived from prior
 * local playback evidence only, see [StationHealthPolicy].
 */
enum class StationHealthState { UNKNOWN, HEALTHY, SUSPECT, LIKELY_DEAD, UNSUPPORTED }
