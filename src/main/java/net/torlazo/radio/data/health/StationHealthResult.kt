package net.torlazo.radio.data.health

/** Most recent locally-observed playback result for a station. */
enum class StationHealthResult {
    /**
     * Declaration order fixes ordinals; reordering entries changes ordinal and compareTo results.
     */
    SUCCESS,
    TRANSIENT_FAILURE,
    PERMANENT_FAILURE,
    UNSUPPORTED,
    UNKNOWN,
}
