/*
 * Holds one station's listening counters and durations, with average listen time derived per play.
 */
package net.torlazo.radio.home.profile

internal data class StationListeningStats(
    val stationId: String,
    val playCount: Int,
    val meaningfulPlayCount: Int,
    val totalListenMs: Long,
    val lastPlayedAtMs: Long,
    val recentListenMs: Long,
    val shortSkipCount: Int,
    val failedPlaybackCount: Int,
    val affinityScore: Double
) {
    /**
     * Integer division, and zero plays gives 0; for example, 9500 ms over 2 plays gives 4750.
     */
    val averageSessionMs: Long
        get() = if (playCount == 0) 0L else totalListenMs / playCount
}
