package net.torlazo.radio.tv.home

import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionType

/**
 * Pure ranking of the cached [HomeSection] model into the ordered station-id
 * list the TV home feed shows, taking sections in [PRECEDENCE] order.
 */
object TvHomeProgramSelector {
    /** Cap on desired programs. */
    const val MAX_PROGRAMS = 16

    private val PRECEDENCE = listOf(
        HomeSectionType.NOW_PLAYING,
        HomeSectionType.CONTINUE_LISTENING,
        HomeSectionType.FAVORITES,
        HomeSectionType.QUICK_STATIONS,
        HomeSectionType.PERSONALIZED,
        HomeSectionType.RECENT,
        HomeSectionType.DISCOVERY,
    )

    /**
     * @param suppressed station ids excluded at every rank.
     * @param resolvable true iff the station can be played right now;
     *   non-resolvable stations are omitted.
     * @return station ids ranked highest-priority first, deduplicated,
     *   capped at [max].
     */
    fun select(
        sections: List<HomeSection>,
        suppressed: Set<String> = emptySet(),
        resolvable: (String) -> Boolean = { true },
        max: Int = MAX_PROGRAMS,
    ): List<String> {
        if (max <= 0) return emptyList()
        // Several sections of one type are concatenated in input order. Types not in PRECEDENCE
        // are ignored.
        val byType = sections.groupBy { it.type }
        // The insertion-ordered set drops repeats and keeps each id at its first,
        // highest-precedence rank.
        val ranked = linkedSetOf<String>()
        for (type in PRECEDENCE) {
            val sectionStations = byType[type].orEmpty().flatMap { it.stationIds }
            for (id in sectionStations) {
                // Suppression is checked first, so `resolvable` is never called for suppressed
                // ids.
                if (id in suppressed) continue
                if (!resolvable(id)) continue
                ranked += id
                // Returns as soon as the cap is reached, so `resolvable` is not called for any
                // later id.
                if (ranked.size >= max) return ranked.toList()
            }
        }
        return ranked.toList()
    }
}
