package net.torlazo.radio.data.local

import java.io.File
import net.torlazo.radio.data.health.StationHealthRecord
import net.torlazo.radio.data.health.StationHealthResult
import net.torlazo.radio.data.health.StationHealthState
import net.torlazo.radio.util.TsvFile

/**
 * The station health records on disk (`station_health.v1.tsv` in [dir]), one station a line,
 * rewritten whole on every save. Both calls block and never throw: a missing or corrupt file
 * loads as no records, and [save] returns whether the new file was committed.
 */
class StationHealthStore(dir: File) {
    private val file = TsvFile(File(dir, FILE_NAME))

    fun load(): List<StationHealthRecord> = runCatching {
        file.read(WIDTH).map { f ->
            StationHealthRecord(
                stationId = f[0]!!,
                state = StationHealthState.valueOf(f[1]!!),
                lastResult = StationHealthResult.valueOf(f[2]!!),
                lastObservedAtMs = f[3]!!.toLong(),
                permanentFailureStreak = f[4]!!.toInt(),
                lastSuccessAtMs = f[5]!!.toLong(),
            )
        }
    }.getOrDefault(emptyList())

    fun save(records: List<StationHealthRecord>): Boolean = runCatching {
        file.write(
            records.map {
                listOf(
                    it.stationId, it.state.name, it.lastResult.name, it.lastObservedAtMs.toString(),
                    it.permanentFailureStreak.toString(), it.lastSuccessAtMs.toString(),
                )
            }
        )
    }.isSuccess

    private companion object {
        const val FILE_NAME = "station_health.v1.tsv"
        const val WIDTH = 6
    }
}
