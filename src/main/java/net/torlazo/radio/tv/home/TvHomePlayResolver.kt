package net.torlazo.radio.tv.home

/**
 * Pure (Android-free) resolution of an incoming TV-home deep link into what
 * the Activity should do: invalid link, already-playing no-op,
 * unknown-station guard, pre-catalog queuing or play.
 */
object TvHomePlayResolver {

    sealed interface Outcome {
        /** Link didn't resolve to a valid play action. */
        data class Invalid(val reason: String) : Outcome

        /** Station is already the active playback target. */
        data class AlreadyActive(val stationId: String) : Outcome

        /** Catalog not hydrated yet and the station isn't already in it — queue for execution after it is. */
        data class AwaitCatalog(val stationId: String) : Outcome

        /** Catalog settled but the station doesn't exist in it. */
        data class UnknownStation(val stationId: String) : Outcome

        /** Play [stationId]. */
        data class Play(val stationId: String) : Outcome
    }

    /**
     * @param uriString raw incoming intent data uri string.
     * @param catalogSettled true once the station catalog's first load has
     *   completed — distinguishes "not loaded yet" from "loaded and
     *   genuinely absent".
     * @param isKnownStation true iff the station id is currently in the catalog.
     * @param activeStationId the station currently playing, if any.
     */
    fun resolve(
        uriString: String?,
        catalogSettled: Boolean,
        isKnownStation: (String) -> Boolean,
        activeStationId: String?,
    ): Outcome {
        // Parse failures pass through with the parser's reason; catalog and playback state are not
        // consulted for them.
        return when (val parsed = TvHomeDeepLink.parse(uriString)) {
            is TvHomeDeepLink.Result.Invalid -> Outcome.Invalid(parsed.reason)
            is TvHomeDeepLink.Result.Play -> {
                val stationId = parsed.stationId
                when {
                    // Checked first, so a station missing from an unsettled catalog is queued
                    // rather than reported unknown. A known station plays even before the catalog
                    // settles.
                    !catalogSettled && !isKnownStation(stationId) -> Outcome.AwaitCatalog(stationId)
                    // Comes before the active-station check, so an active id that is missing from
                    // the catalog still yields UnknownStation, not AlreadyActive.
                    !isKnownStation(stationId) -> Outcome.UnknownStation(stationId)
                    stationId == activeStationId -> Outcome.AlreadyActive(stationId)
                    else -> Outcome.Play(stationId)
                }
            }
        }
    }
}
