package net.torlazo.radio.data.local

import java.io.File
import net.torlazo.radio.data.model.RecentlyPlayedTrack
import net.torlazo.radio.util.TsvFile

/**
 * The recently-played track history on disk (`recently_played.v1.tsv` in [dir]), one track a
 * line, newest first as given. Both calls block and never throw: a missing or corrupt file loads
 * as an empty history, and a failed write returns false and leaves the old file in place.
 */
class RecentlyPlayedStore(dir: File) {
    private val file = TsvFile(File(dir, FILE_NAME))

    fun load(): List<RecentlyPlayedTrack> = runCatching {
        file.read(WIDTH).map { f ->
            RecentlyPlayedTrack(
                id = f[0]!!,
                stationId = f[1]!!,
                stationName = f[2]!!,
                artist = f[3],
                title = f[4]!!,
                fingerprint = f[5]!!,
                source = f[6]!!,
                playedAtMs = f[7]!!.toLong(),
            )
        }
    }.getOrDefault(emptyList())

    fun save(tracks: List<RecentlyPlayedTrack>): Boolean = runCatching {
        file.write(
            tracks.map {
                listOf(
                    it.id, it.stationId, it.stationName, it.artist, it.title, it.fingerprint,
                    it.source, it.playedAtMs.toString(),
                )
            }
        )
    }.isSuccess

    private companion object {
        const val FILE_NAME = "recently_played.v1.tsv"
        const val WIDTH = 8
    }
}
