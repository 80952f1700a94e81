package net.torlazo.radio.home

import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.profile.LocalListeningProfile
import net.torlazo.radio.home.recommend.HomeRecommendationEngine
import net.torlazo.radio.home.recommend.StationHealthClass

/**
 * Composes the adaptive Home sections: explicit sections always, then adaptive ones and a
 * discovery row, de-duplicated across sections. Pure and deterministic: `(signals, catalog,
 * profile, timeContext) -> List<HomeSection>`.
 */
class HomeSectionComposer(private val engine: HomeRecommendationEngine = HomeRecommendationEngine()) {

    fun compose(
        nowPlayingId: String?,
        isPlaying: Boolean,
        lastStationId: String?,
        favoriteIds: List<String>,
        recentIds: List<String>,
        quickStationIds: List<String>,
        scopedCatalog: List<RadioStation>,
        fullCatalogIds: Set<String>,
        profile: LocalListeningProfile,
        timeContext: TimeContext,
        personalizationEnabled: Boolean,
        healthOf: (String) -> StationHealthClass = { StationHealthClass.OK }
    ): List<HomeSection> {
        // Health reaches the ranking through the engine.
        val engine = engine.withHealth(healthOf)
        val sections = ArrayList<HomeSection>()
        // Keeps only IDs in the full catalogue, in their order, and returns null when none remain
        // so the section is skipped.
        fun existing(ids: List<String>?) = ids?.filter { it in fullCatalogIds }?.takeIf { it.isNotEmpty() }

        // Explicit, stable sections in priority order. Now Playing only shows while playing;
        // when idle it collapses into the Continue Listening slot.
        val livePlayId = nowPlayingId?.takeIf { it in fullCatalogIds }
        // Now Playing needs both active playback and a catalogued ID; otherwise only the Continue
        // slot is considered.
        if (isPlaying && livePlayId != null) {
            sections += HomeSection(
                "sec_now_playing", HomeSectionType.NOW_PLAYING, "home.now_playing", listOf(livePlayId)
            )
        } else {
            // When idle, the last catalogued station shows, even if it equals the now-playing ID.
            val cont = lastStationId?.takeIf { it in fullCatalogIds }
            if (cont != null) sections += HomeSection(
                "sec_continue", HomeSectionType.CONTINUE_LISTENING, "home.continue", listOf(cont)
            )
        }
        existing(favoriteIds)?.let { sections += HomeSection("sec_favorites", HomeSectionType.FAVORITES, "home.favorites", it) }
        existing(recentIds)?.let { sections += HomeSection("sec_recent", HomeSectionType.RECENT, "home.recent", it) }
        existing(quickStationIds)?.let {
            sections += HomeSection("sec_quick", HomeSectionType.QUICK_STATIONS, "home.quick_stations", it)
        }

        // Adaptive sections — only with personalization on and a non-empty scoped catalogue.
        if (personalizationEnabled && scopedCatalog.isNotEmpty()) {
            // Favorites and quick stations go to every engine call as sets for membership lookups.
            val fav = favoriteIds.toHashSet()
            val quick = quickStationIds.toHashSet()

            engine.forYou(scopedCatalog, profile, timeContext, fav, quick)
                .takeIf { it.isNotEmpty() }?.let {
                    sections += HomeSection("sec_for_you", HomeSectionType.PERSONALIZED, "home.for_you", it)
                }

            engine.contextRow(scopedCatalog, profile, timeContext, fav, quick)
                .takeIf { it.isNotEmpty() }?.let {
                    // The section id embeds the lowercase daypart, e.g. sec_context_evening, while
                    // the argument keeps the enum name, EVENING.
                    sections += HomeSection(
                        "sec_context_${timeContext.daypart.name.lowercase()}",
                        HomeSectionType.CONTEXT, "home.context", it,
                        argument = timeContext.daypart.name
                    )
                }

            // Up to two genre rows.
            engine.genreRows(scopedCatalog, profile, timeContext, fav, quick)
                .take(2).forEach { (genre, ids) ->
                    sections += HomeSection(
                        "sec_genre_$genre",
                        HomeSectionType.GENRE, "home.genre", ids, argument = genre
                    )
                }

            engine.countryRow(scopedCatalog, profile, timeContext, fav, quick)
                ?.let { (country, ids) ->
                    sections += HomeSection(
                        "sec_country_$country",
                        HomeSectionType.COUNTRY, "home.explore_country", ids, argument = country
                    )
                }
        }

        // Discovery: up to 10 stations not already shown in an earlier section.
        if (scopedCatalog.isNotEmpty()) {
            // Collected before de-duplication, so discovery avoids every ID from any earlier
            // section.
            val shownDisc = sections.flatMap { it.stationIds }.toHashSet()
            // With personalization off, discovery still runs, but on the empty profile.
            val profileForDiscovery = if (personalizationEnabled) profile else LocalListeningProfile.EMPTY
            engine.discovery(scopedCatalog, profileForDiscovery, timeContext, shownDisc, 10)
                .takeIf { it.isNotEmpty() }?.let {
                    sections += HomeSection("sec_discovery", HomeSectionType.DISCOVERY, "home.explore", it)
                }
        }

        // De-duplication runs last, so adaptive sections lose IDs already placed in earlier
        // sections while explicit ones keep theirs.
        return HomeDeduplicator.dedupe(sections).filter { !it.isEmpty }
    }
}
