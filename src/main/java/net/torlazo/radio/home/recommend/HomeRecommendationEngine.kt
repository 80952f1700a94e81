package net.torlazo.radio.home.recommend

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.listening.ListeningPolicy
import net.torlazo.radio.home.profile.LocalListeningProfile

/**
 * Pure, deterministic ranking for the local-first Home/Discover model.
 *
 * Score = weighted sum of recency, listening time, time-of-day, genre/country affinity and
 * favorite/quick signals, minus a bad-station penalty. Ties break by stationId so catalog
 * order never varies the result. All state is passed in; the engine keeps no mutable state.
 */
class HomeRecommendationEngine(
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val health: (String) -> StationHealthClass = { StationHealthClass.OK },
) {

    data class Scored(val stationId: String, val score: Double)

    /** This engine with [health] in place of its own health classes. */
    fun withHealth(health: (String) -> StationHealthClass): HomeRecommendationEngine =
        HomeRecommendationEngine(nowMs, health)

    // Maps any positive signal into [0, 1), so each term stays below its weight, and zero or
    // negative input gives 0. For example, 1.0 becomes 0.5 and 3.0 becomes 0.75.
    private fun norm(x: Double): Double = if (x <= 0.0) 0.0 else x / (1.0 + x)

    fun score(
        station: RadioStation,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        favoriteIds: Set<String>,
        quickIds: Set<String>,
    ): Double {
        val stats = profile.stationStats[station.id]
        var s = 0.0
        if (stats != null) {
            // A last-play time later than now is clamped to age 0 and counts as just played.
            val age = (nowMs() - stats.lastPlayedAtMs).coerceAtLeast(0L)
            // Recency of the last play.
            s += ListeningPolicy.recencyWeight(age) * 3.0
            // Converts milliseconds to hours. One hour of listening gives norm(1.0) = 0.5, which
            // adds 1.0.
            s += norm(stats.totalListenMs / 3_600_000.0) * 2.0       // listening time
            s += norm(stats.meaningfulPlayCount.toDouble()) * 2.0    // meaningful starts
            s += norm(profile.stationDaypartWeight(station.id, ctx.daypart)) * 1.5
            s += norm(profile.stationDayTypeWeight(station.id, ctx.dayType)) * 1.0
            // Skips and failed playbacks count against the station.
            s -= stats.shortSkipCount * 0.4
            s -= stats.failedPlaybackCount * 0.6
        }
        // Taste affinity from local catalog metadata.
        val keys = StationBrowseLogic.categoryKeysFor(station)
        /**
         * Sums over every category key, so a station in several liked genres gains more than one
         * in a single genre.
         */
        val genreAffinity = keys.sumOf { norm(profile.genreAffinity[it] ?: 0.0) }
        s += genreAffinity * 2.0
        CountryDisplayNames.normalize(station.countryCode)?.let { cc ->
            s += norm(profile.countryAffinity[cc] ?: 0.0) * 1.25
        }
        if (station.id in favoriteIds) s += 1.5
        if (station.id in quickIds) s += 1.0
        // Health penalty demotes suspect or broken stations.
        s -= when (health(station.id)) {
            StationHealthClass.BAD -> 6.0
            StationHealthClass.SUSPECT -> 1.5
            StationHealthClass.OK -> 0.0
        }
        return s
    }

    private fun rank(
        candidates: List<RadioStation>,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        favoriteIds: Set<String>,
        quickIds: Set<String>,
    ): List<Scored> = candidates
        .map { Scored(it.id, score(it, profile, ctx, favoriteIds, quickIds)) }
        .sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.stationId })

    /** Home "For you", ranked from local station stats via [rank], plus a few discovery picks. */
    fun forYou(
        candidates: List<RadioStation>,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        favoriteIds: Set<String>,
        quickIds: Set<String>,
        max: Int = 12,
    ): List<String> {
        if (!profile.hasForYouConfidence()) return emptyList()
        val ranked = rank(candidates, profile, ctx, favoriteIds, quickIds)
            .filter { it.score > 0.0 }
        if (ranked.isEmpty()) return emptyList()
        // Reserve about 15% of the slots (at least one) for discovery.
        val discoverySlots = (max * 0.15).toInt().coerceAtLeast(1)
        // With max = 1, both counts are 1, and the final take(max) keeps only the personalized
        // pick.
        val personalized = (max - discoverySlots).coerceAtLeast(1)
        val ids = ranked.take(personalized).map { it.stationId }
        // Passes the personalized ids as the exclude set so discovery picks never repeat them.
        val discovery = discovery(candidates, profile, ctx, exclude = ids.toHashSet(), max = discoverySlots)
        // Caps the result at max, since the two minimum-of-one counts can exceed it.
        return (ids + discovery).distinct().take(max)
    }

    /** Current context: stations ranked by their weight in the active daypart. */
    fun contextRow(
        candidates: List<RadioStation>,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        favoriteIds: Set<String>,
        quickIds: Set<String>,
        max: Int = 12,
    ): List<String> {
        // This row appears only once the active daypart's weight reaches 3.0.
        if (profile.daypartWeight(ctx.daypart) < 3.0) return emptyList()
        return candidates
            .map { it.id to profile.stationDaypartWeight(it.id, ctx.daypart) }
            .filter { it.second > 0.0 }
            .sortedWith(compareByDescending<Pair<String, Double>> { it.second }.thenBy { it.first })
            .map { it.first }
            .take(max)
    }

    /** "Your <Genre>" rows — genre affinity from local catalog metadata. */
    fun genreRows(
        candidates: List<RadioStation>,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        favoriteIds: Set<String>,
        quickIds: Set<String>,
        maxRows: Int = 2,
        perRow: Int = 12,
    ): List<Pair<String, List<String>>> {
        val genres = profile.strongGenres().take(maxRows)
        if (genres.isEmpty()) return emptyList()
        // Ranks once and reuses the order for every genre, so a station can appear in several
        // genre rows.
        val ranked = rank(candidates, profile, ctx, favoriteIds, quickIds)
        return genres.mapNotNull { genre ->
            val ids = ranked.asSequence()
                .filter { s -> candidates.firstOrNull { it.id == s.stationId }
                    ?.let { StationBrowseLogic.categoryKeysFor(it).contains(genre) } == true }
                .map { it.stationId }.take(perRow).toList()
            // Genres with no matching candidate are dropped, so fewer than maxRows rows can
            // result.
            if (ids.isEmpty()) null else genre to ids
        }
    }

    fun countryRow(
        candidates: List<RadioStation>,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        favoriteIds: Set<String>,
        quickIds: Set<String>,
        perRow: Int = 12,
    ): Pair<String, List<String>>? {
        // Only the first strong country gets a row.
        val cc = profile.strongCountries().firstOrNull() ?: return null
        val ranked = rank(candidates, profile, ctx, favoriteIds, quickIds)
        val ids = ranked.asSequence()
            .filter { s -> candidates.firstOrNull { it.id == s.stationId }
                ?.let { CountryDisplayNames.normalize(it.countryCode) == cc } == true }
            .map { it.stationId }.take(perRow).toList()
        return if (ids.isEmpty()) null else cc to ids
    }

    /** "Discovery": healthy stations with no meaningful local plays, related to taste. */
    fun discovery(
        candidates: List<RadioStation>,
        profile: LocalListeningProfile,
        ctx: TimeContext,
        exclude: Set<String>,
        max: Int = 10,
    ): List<String> {
        val strongGenres = profile.strongGenres().toHashSet()
        val strongCountries = profile.strongCountries().toHashSet()
        val hasInterests = strongGenres.isNotEmpty() || strongCountries.isNotEmpty()
        return candidates.asSequence()
            .filter { it.id !in exclude }
            .filter { health(it.id) == StationHealthClass.OK }   // only healthy stations
            .filter { st ->
                val stats = profile.stationStats[st.id]
                val unseen = stats == null || stats.meaningfulPlayCount == 0
                // A station qualifies only if it has no meaningful plays and fewer than 2 short
                // skips.
                unseen && (stats?.shortSkipCount ?: 0) < 2
            }
            .filter { st ->
                if (!hasInterests) return@filter true
                val cc = CountryDisplayNames.normalize(st.countryCode)
                cc in strongCountries ||
                    StationBrowseLogic.categoryKeysFor(st).any { it in strongGenres }
            }
            .sortedWith(compareByDescending<RadioStation> { it.isCurated }.thenBy { it.id })
            .map { it.id }
            .take(max)
            .toList()
    }
}
