package net.torlazo.radio.tv.recommendation

import android.content.Context
import net.torlazo.radio.tv.home.TvHomeSyncScheduler

/** Entry point for asking the TV home channel to resync after app state changed. */
object TvRecommendationSync {
    /** Schedules a sync pass; a no-op on devices that are not TVs. */
    fun requestSync(context: Context) {
        TvHomeSyncScheduler.schedule(context, TvHomeSyncScheduler.REASON_STATE_CHANGE)
    }
}
