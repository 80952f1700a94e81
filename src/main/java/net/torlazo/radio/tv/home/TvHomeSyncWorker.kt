/*
 * Builds the Android TV home-screen "Your Radio" channel from the app's current state, as a
 * WorkManager background job. doWork reads onboarding, catalog, preferences, history,
 * suppressions, health and playback from the shared AppContainer singletons. It packs them into
 * TvHomeSync.Inputs and asks TvHomeSync.desiredPrograms for the target program list.
 * TvHomeChannelDiff then compares that list with the programs already on the channel, and
 * TvHomeChannelPublisher applies the resulting plan. Missing required state ends the run through
 * retryOrFail.
 */
package net.torlazo.radio.tv.home

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import net.torlazo.radio.AppContainer
import net.torlazo.radio.data.country.StationCountryOnboardingState
import net.torlazo.radio.data.health.StationHealthState
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.appContainer
import net.torlazo.radio.home.recommend.StationHealthClass

/**
 * One-shot worker that publishes "Your Radio" programs onto the Android TV home screen
 * channel. It self-skips on non-TV devices.
 *
 * Strategy: read app state from process-singleton repositories ([AppContainer]), assemble
 * [net.torlazo.radio.tv.home.TvHomeSync.Inputs], run the planner, then reconcile against the
 * channel's current programs.
 */
class TvHomeSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // Non-TV devices report success rather than retry, so WorkManager does not reschedule a
        // job that can never do anything there.
        if (!ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return Result.success()
        }

        val container = runCatching { ctx.appContainer }.getOrNull()
            ?: return retryOrFail()

        val prefsRepo = container.userPreferencesRepository
        val stationRepo = container.stationRepository

        val onboarding = runCatching { prefsRepo.stationCountryOnboardingState.first() }.getOrNull()
        if (onboarding == null || onboarding == StationCountryOnboardingState.UNKNOWN) {
            // Onboarding state is not known yet; try again later.
            return retryOrFail()
        }
        val full = runCatching { stationRepo.catalog.first() }.getOrNull() ?: return retryOrFail()
        // An empty catalog only counts as not ready while it is loading or refreshing; an empty
        // catalog in any other status goes on to the planner.
        if (full.stations.isEmpty() && (full.status == CatalogStatus.Loading || full.status == CatalogStatus.Refreshing)) {
            return retryOrFail()
        }
        // If the scoped catalog cannot be read, the full catalog takes its place, so both station
        // lists are the same.
        val scoped = runCatching { stationRepo.scopedCatalog.first() }.getOrNull() ?: full
        val prefs = runCatching { prefsRepo.preferences.first() }.getOrNull() ?: return retryOrFail()
        // History, suppressions and health are optional: if a read fails, an empty default is used
        // instead of retrying.
        val history = runCatching { container.listeningHistoryRepository.history.first() }
            .getOrDefault(emptyList())
        val suppressionKeys = runCatching { prefsRepo.tvHomeSuppressedPrograms.first() }
            .getOrDefault(emptySet())
        val health = runCatching {
            container.stationHealthRepository.records.value
        }.getOrDefault(emptyMap())
        val playback = container.playbackController.state.value

        // Suppression keys that do not map to a station id are dropped.
        val suppressedStationIds = suppressionKeys
            .mapNotNull { TvHomeIdentity.stationIdFromSuppressionKey(it) }
            .toHashSet()

        // Preset 0 sorts after 1..9.
        val quickStationIds = prefs.numberPresets.entries
            .sortedBy { if (it.key == 0) 10 else it.key }
            .map { it.value }

        // nowPlayingId is null unless playback is active, so a paused station reaches the planner
        // only through lastStationId.
        val inputs = TvHomeSync.Inputs(
            scopedStations = scoped.stations,
            fullStations = full.stations,
            favoriteIds = prefs.favoriteIds.toList(),
            recentIds = prefs.recentIds,
            quickStationIds = quickStationIds,
            nowPlayingId = playback.stationId.takeIf { playback.isPlaying },
            isPlaying = playback.isPlaying,
            lastStationId = prefs.selectedStationId,
            personalizationEnabled = prefs.personalizeHomeEnabled,
            history = history,
            suppressedStationIds = suppressedStationIds,
            healthOf = { stationId ->
                when (health[stationId]?.state) {
                    // Both LIKELY_DEAD and UNSUPPORTED map to BAD; stations with no record, or any
                    // other state, count as OK.
                    StationHealthState.LIKELY_DEAD -> StationHealthClass.BAD
                    StationHealthState.UNSUPPORTED -> StationHealthClass.BAD
                    StationHealthState.SUSPECT -> StationHealthClass.SUSPECT
                    else -> StationHealthClass.OK
                }
            },
        )

        // If the planner throws, the failure is logged and reconciliation still runs with an empty
        // desired list.
        val desired = runCatching { TvHomeSync.desiredPrograms(inputs) }
            .onFailure { Log.w(TAG, "planner failed: ${it.message}") }
            .getOrDefault(emptyList())

        val publisher = TvHomeChannelPublisher(ctx)
        val channelName = ctx.getString(net.torlazo.radio.R.string.tv_home_channel_your_radio)
        val channelId = publisher.ensureYourRadioChannel(channelName)
            ?: return retryOrFail()

        // The current programs are read after the channel is ensured, because the diff needs the
        // real row ids in that channel.
        val current = publisher.readPrograms(channelId)
        val plan = TvHomeChannelDiff.plan(desired, current)
        val changed = publisher.applyPlan(channelId, plan)
        Log.i(TAG, "sync done: desired=${desired.size} current=${current.size} changed=$changed unchanged=${plan.unchangedRowIds.size}")
        return Result.success()
    }

    /**
     * runAttemptCount is 0 on the first run, so runs 0 to 4 retry and the run at count 5 fails,
     * which is six runs in total.
     */
    private fun retryOrFail(): Result =
        if (runAttemptCount >= MAX_ATTEMPTS) Result.failure() else Result.retry()

    private companion object {
        const val TAG = "TvHomeSyncWorker"
        const val MAX_ATTEMPTS = 5
    }
}
