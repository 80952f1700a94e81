package net.torlazo.radio.home.profile

import java.time.ZoneId
import net.torlazo.radio.home.DayType
import net.torlazo.radio.home.Daypart
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.listening.ListeningPolicy
import net.torlazo.radio.home.listening.ListeningPolicy.Quality
import net.torlazo.radio.home.listening.ListeningSession

/**
 * Aggregated, reusable signals derived from the listening sessions.
 *
 * Time signal (day & night): each MEANINGFUL session is bucketed by the *weekday daypart*
 * and *weekday vs weekend* of when it **started** and weighted by the same recency ×
 * session weight as all other signals.
 */
class LocalListeningProfile private constructor(
    internal val stationStats: Map<String, StationListeningStats>,
    val genreAffinity: Map<String, Double>,
    val countryAffinity: Map<String, Double>,
    val daypartAffinity: Map<Daypart, Double>,
    val dayTypeAffinity: Map<DayType, Double>,
    /** Per-station daypart affinity, pooled across weekdays and weekends. */
    val stationDaypartAffinity: Map<String, Map<Daypart, Double>>,
    /** Per-station daytype affinity, pooled across dayparts. */
    val stationDayTypeAffinity: Map<String, Map<DayType, Double>>,
    val meaningfulSessionCount: Int,
    val distinctMeaningfulStations: Int
) {
    /**
     * This is true only when there are no sessions at all. A profile built only from failed
     * listens is not empty.
     */
    val isEmpty: Boolean get() = stationStats.isEmpty()

    /** Enough meaningful listening across enough stations to lean on local behaviour. */
    fun hasForYouConfidence(): Boolean =
        meaningfulSessionCount >= 5 && distinctMeaningfulStations >= 2

    /** Accumulated weekday-daypart affinity for [daypart] (0 when no meaningful listening happened then). */
    fun daypartWeight(daypart: Daypart): Double = daypartAffinity[daypart] ?: 0.0

    /** Accumulated weekday/weekend affinity for [dayType]. */
    fun dayTypeWeight(dayType: DayType): Double = dayTypeAffinity[dayType] ?: 0.0

    /** Accumulated affinity of [stationId] for [daypart] (0 when none). */
    fun stationDaypartWeight(stationId: String, daypart: Daypart): Double =
        stationDaypartAffinity[stationId]?.get(daypart) ?: 0.0

    /** Accumulated affinity of [stationId] for [dayType] (0 when none). */
    fun stationDayTypeWeight(stationId: String, dayType: DayType): Double =
        stationDayTypeAffinity[stationId]?.get(dayType) ?: 0.0

    /** Genres with real (decayed, quality-weighted) support, strongest first. */
    fun strongGenres(): List<String> =
        genreAffinity.entries.filter { it.value >= 2.5 }
            .sortedByDescending { it.value }.map { it.key }

    /** Countries with real support, strongest first. */
    fun strongCountries(): List<String> =
        countryAffinity.entries.filter { it.value >= 3.0 }
            .sortedByDescending { it.value }.map { it.key }

    companion object {
        /** Minimal catalog metadata the profile can enrich sessions with. */
        data class CatalogMeta(val countryCode: String?, val genres: Set<String>)

        val EMPTY = LocalListeningProfile(emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), 0, 0)

        fun derive(
            sessions: List<ListeningSession>,
            nowMs: Long,
            catalogMeta: Map<String, CatalogMeta> = emptyMap(),
            zoneId: ZoneId = ZoneId.systemDefault(),
        ): LocalListeningProfile {
            /**
             * No sessions means the shared `EMPTY` instance is returned instead of a new profile.
             */
            if (sessions.isEmpty()) return EMPTY

            data class Acc(
                var playCount: Int = 0,
                var meaningful: Int = 0,
                var totalMs: Long = 0L,
                var lastAtMs: Long = 0L,
                var recentMs: Long = 0L,
                var shortSkip: Int = 0,
                var failed: Int = 0,
                var affinity: Double = 0.0
            )

            val perStation = HashMap<String, Acc>()
            val genre = HashMap<String, Double>()
            val country = HashMap<String, Double>()
            val daypart = HashMap<Daypart, Double>()
            val dayType = HashMap<DayType, Double>()
            val stationDaypart = HashMap<String, HashMap<Daypart, Double>>()
            val stationDayType = HashMap<String, HashMap<DayType, Double>>()
            var meaningfulTotal = 0
            val meaningfulStations = HashSet<String>()

            for (s in sessions) {
                // Age is measured from when the session ended, while the daypart bucket uses when
                // it started. A session ending after `nowMs` gets a negative age and never counts
                // toward `recentMs`.
                val ageMs = nowMs - s.endedAtMs
                val weight = ListeningPolicy.recencyWeight(ageMs) *
                    ListeningPolicy.sessionWeight(s.listenedMs, s.completedNormally)
                val acc = perStation.getOrPut(s.stationId) { Acc() }
                acc.playCount++
                acc.totalMs += s.listenedMs
                // Starting from 0 and taking the max makes `lastAtMs` independent of session
                // order.
                acc.lastAtMs = maxOf(acc.lastAtMs, s.endedAtMs)
                // Listens that ended within the last 7 days
                if (ageMs in 0..604_800_000L) acc.recentMs += s.listenedMs
                // Affinity accumulates every session whatever its quality. Failed and accidental
                // listens shrink it only through `sessionWeight`.
                acc.affinity += weight
                when (s.quality) {
                    // The set removes duplicate stations, so many meaningful listens to one
                    // station still count as a single distinct station.
                    Quality.MEANINGFUL -> { acc.meaningful++; meaningfulTotal++; meaningfulStations += s.stationId }
                    Quality.ACCIDENTAL -> acc.shortSkip++
                    Quality.FAILED -> acc.failed++
                    Quality.LOW_VALUE -> Unit
                }

                // Prefer catalog metadata over what the session captured, when the catalog has it.
                val meta = catalogMeta[s.stationId]
                // When the catalog has no genres for the station, or only an empty set, the
                // session's own genres are used. Reaching the `!!` requires a non-empty catalog
                // set, so `meta` is non-null there.
                val genres = if (!meta?.genres.isNullOrEmpty()) meta!!.genres else s.genres
                val countryCode = meta?.countryCode ?: s.countryCode

                // Genre / country count every listen, scaled by its weight.
                for (g in genres) genre[g] = (genre[g] ?: 0.0) + weight
                if (!countryCode.isNullOrBlank()) country[countryCode] = (country[countryCode] ?: 0.0) + weight

                // Day & night signal: only meaningful listens say "time of day X is yours", and
                // those listens say which dayparts/day types the station belongs to.
                val ctx = TimeContext.at(s.startedAtMs, zoneId)
                // Only MEANINGFUL sessions feed the time maps. A station with no meaningful
                // listens has no entry there, so its lookups return 0.
                if (s.quality == Quality.MEANINGFUL) {
                    daypart[ctx.daypart] = (daypart[ctx.daypart] ?: 0.0) + weight
                    dayType[ctx.dayType] = (dayType[ctx.dayType] ?: 0.0) + weight
                    val sdp = stationDaypart.getOrPut(s.stationId) { HashMap() }
                    sdp[ctx.daypart] = (sdp[ctx.daypart] ?: 0.0) + weight
                    val sdt = stationDayType.getOrPut(s.stationId) { HashMap() }
                    sdt[ctx.dayType] = (sdt[ctx.dayType] ?: 0.0) + weight
                }
            }

            /**
             * The accumulating HashMaps are handed over directly as read-only `Map` views rather
             * than copied.
             */
            return LocalListeningProfile(
                stationStats = perStation.mapValues { (id, a) ->
                    StationListeningStats(
                        id, a.playCount, a.meaningful, a.totalMs, a.lastAtMs, a.recentMs,
                        a.shortSkip, a.failed, a.affinity
                    )
                },
                genreAffinity = genre,
                countryAffinity = country,
                daypartAffinity = daypart,
                dayTypeAffinity = dayType,
                stationDaypartAffinity = stationDaypart,
                stationDayTypeAffinity = stationDayType,
                meaningfulSessionCount = meaningfulTotal,
                distinctMeaningfulStations = meaningfulStations.size
            )
        }
    }
}
