package net.torlazo.radio.home.listening

import java.io.File
import net.torlazo.radio.util.TsvFile

/**
 * Listening sessions on disk: [fileName] in [dir], one [ListeningSession] a line (station id,
 * start, end, listened ms, country code, genres, completed normally). All calls block.
 * [load] reads a missing or corrupt file as no sessions; [save] and [clear] throw when the disk
 * refuses, and a failed [save] leaves the old file in place.
 */
class ListeningHistoryStore(dir: File, fileName: String = DEFAULT_FILE_NAME) {
    private val file = TsvFile(File(dir, fileName))

    fun load(): List<ListeningSession> = runCatching {
        file.read(WIDTH).map { f ->
            ListeningSession(
                stationId = f[0]!!,
                startedAtMs = f[1]!!.toLong(),
                endedAtMs = f[2]!!.toLong(),
                listenedMs = f[3]!!.toLong(),
                countryCode = f[4],
                genres = TsvFile.splitItems(f[5]).toSet(),
                completedNormally = f[6]!!.toBooleanStrict(),
            )
        }
    }.getOrDefault(emptyList())

    fun save(sessions: List<ListeningSession>) {
        file.write(
            sessions.map {
                listOf(
                    it.stationId, it.startedAtMs.toString(), it.endedAtMs.toString(),
                    it.listenedMs.toString(), it.countryCode, TsvFile.joinItems(it.genres),
                    it.completedNormally.toString(),
                )
            }
        )
    }

    fun clear() {
        file.delete()
    }

    companion object {
        const val DEFAULT_FILE_NAME = "listening.v1.tsv"
        private const val WIDTH = 7
    }
}
