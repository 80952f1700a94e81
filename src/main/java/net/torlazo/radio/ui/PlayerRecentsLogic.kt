/*
 * Forwards recents lookups unchanged to PlayerCollectionsLogic, so the results are whatever that
 * object returns for the same arguments.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.data.model.RadioStation

/**
 * Facade over [PlayerCollectionsLogic] for recents-only usage.
 */
object PlayerRecentsLogic {

    /**
     * The default limit of 8 equals PlayerLayoutLogic.MAX_RECENTS_VISIBLE but is a separate
     * literal.
     */
    fun resolveDisplayRecents(
        recentIds: List<String>,
        stationsById: Map<String, RadioStation>,
        maxItems: Int = 8
    ): List<RadioStation> = PlayerCollectionsLogic.resolveDisplayRecents(
        recentIds = recentIds,
        stationsById = stationsById,
        maxItems = maxItems
    )

    fun retainedUnavailableIds(recentIds: List<String>, stationsById: Map<String, RadioStation>): List<String> =
        PlayerCollectionsLogic.retainedUnavailableIds(recentIds, stationsById)
}
