package net.torlazo.radio.tv.home

import java.time.ZoneId
import java.util.LinkedHashMap
import java.util.Locale
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionComposer
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.listening.ListeningSession
import net.torlazo.radio.home.profile.LocalListeningProfile
import net.torlazo.radio.home.profile.LocalListeningProfile.Companion.CatalogMeta
import net.torlazo.radio.home.recommend.StationHealthClass

/**
 * Android-free composition pipeline for the TV home launcher.
 *
 * Derives the listening profile, runs [HomeSectionComposer], and finally
 * picks and maps launcher programs.
 */
object TvHomeSync {

    /**
     * Everything the pipeline reads, snapshotted by the caller.
     */
    data class Inputs(
        /** Scoped station pool handed to the composer. */
        val scopedStations: List<RadioStation>,
        /** Full station pool; source of the catalog ids and program stations. */
        val fullStations: List<RadioStation>,
        val favoriteIds: List<String>,
        val recentIds: List<String>,
        val quickStationIds: List<String>,
        val nowPlayingId: String?,
        val isPlaying: Boolean,
        val lastStationId: String?,
        val personalizationEnabled: Boolean,
        val history: List<ListeningSession>,
        /** Station ids excluded from the launcher programs. */
        val suppressedStationIds: Set<String>,
        val healthOf: (String) -> StationHealthClass = { StationHealthClass.OK },
        val nowMs: Long = System.currentTimeMillis(),
        val zoneId: ZoneId = ZoneId.systemDefault(),
        val locale: Locale = Locale.getDefault(),
        val composer: HomeSectionComposer = HomeSectionComposer(),
        val maxPrograms: Int = 16,
    )

    fun composeSections(inputs: Inputs): List<HomeSection> {
        // Catalog ids come from the full pool, not the scoped one, so facts can cover stations
        // outside the scope. Duplicate ids collapse to one entry.
        val catalog = inputs.fullStations.mapTo(HashSet(inputs.fullStations.size)) { it.id }
        // Only scoped stations get metadata. A repeated id keeps its first position but takes the
        // last station's values.
        val refs = LinkedHashMap<String, CatalogMeta>()
        inputs.scopedStations.forEach { s ->
            refs[s.id] = CatalogMeta(
                CountryDisplayNames.normalize(s.countryCode),
                StationBrowseLogic.categoryKeysFor(s),
            )
        }
        // With personalization off, history is ignored entirely and an empty profile is passed on.
        val profile = if (inputs.personalizationEnabled) {
            LocalListeningProfile.derive(inputs.history, inputs.nowMs, refs, inputs.zoneId)
        } else {
            LocalListeningProfile.EMPTY
        }
        // The composer ranks only the scoped stations, while fullCatalogIds carries the wider
        // full-pool id set.
        return inputs.composer.compose(
            nowPlayingId = inputs.nowPlayingId,
            isPlaying = inputs.isPlaying,
            lastStationId = inputs.lastStationId,
            favoriteIds = inputs.favoriteIds,
            recentIds = inputs.recentIds,
            quickStationIds = inputs.quickStationIds,
            scopedCatalog = inputs.scopedStations,
            fullCatalogIds = catalog,
            profile = profile,
            timeContext = TimeContext.at(inputs.nowMs, inputs.zoneId),
            personalizationEnabled = inputs.personalizationEnabled,
            healthOf = inputs.healthOf,
        )
    }

    /** Composes sections, selects the program station ids and maps them to launcher programs. */
    fun desiredPrograms(inputs: Inputs): List<TvHomeDesiredProgram> {
        // If ids repeat, the last station with that id wins.
        val byId = inputs.fullStations.associateBy { it.id }
        val sections = composeSections(inputs)
        // Existence is checked against the full pool, not the scoped one.
        val picked = TvHomeProgramSelector.select(
            sections = sections,
            suppressed = inputs.suppressedStationIds,
            resolvable = { it in byId },
            max = inputs.maxPrograms,
        )
        // Index and total count every picked id. An id missing from byId is dropped afterwards,
        // leaving a gap, e.g. picks of 3 with the middle one missing map indexes 0 and 2 of 3.
        val total = picked.size
        return picked.mapIndexedNotNull { index, id ->
            byId[id]?.let { TvHomeProgramMapper.map(it, index, total, inputs.locale) }
        }
    }
}
