/*
 * Record of one track heard on a station, timed in milliseconds.
 */
package net.torlazo.radio.data.model

data class RecentlyPlayedTrack(
    val id: String,
    val stationId: String,
    val stationName: String,
    val artist: String?,
    val title: String,
    val fingerprint: String,
    val source: String,
    val playedAtMs: Long
) {
    fun displayText(): String {
        val safeArtist = artist?.trim().orEmpty()
        // A null or blank artist yields only the trimmed title.
        return if (safeArtist.isNotEmpty()) "$safeArtist — ${title.trim()}" else title.trim()
    }
}
