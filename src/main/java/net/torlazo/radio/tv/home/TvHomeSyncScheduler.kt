package net.torlazo.radio.tv.home

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Enqueues [TvHomeSyncWorker] as uniquely-named one-time work:
 *
 * - No-op on any non-leanback device.
 * - `ExistingWorkPolicy.KEEP`: an already pending run is kept.
 * - `NetworkType.NOT_REQUIRED`: no network constraint is set.
 * - Starts after an initial delay, with exponential backoff on retry.
 */
object TvHomeSyncScheduler {
    /**
     * The same string is used both as the unique work name and as the request tag.
     */
    const val UNIQUE_WORK_NAME = "radioplayer_tv_home_sync"
    /**
     * Input-data key under which the reason string is stored.
     */
    const val KEY_REASON = "reason"

    const val REASON_TV_STARTUP = "tv_startup"
    const val REASON_STATE_CHANGE = "state_change"
    const val REASON_BROWSABLE_DISABLED = "browsable_disabled"
    const val REASON_RESET_SUPPRESSION = "reset_suppression"
    const val REASON_INITIALIZE_PROGRAMS = "initialize_programs"
    const val REASON_DEEP_LINK_UNKNOWN = "deep_link_unknown_station"

    /**
     * Under KEEP, every schedule call made during this delay is dropped in favour of the pending
     * run, along with its reason.
     */
    private const val INITIAL_DELAY_SECONDS = 12L
    /**
     * Exponential backoff starting at 30 s, then roughly 60 s, 120 s and so on.
     */
    private const val BACKOFF_SECONDS = 30L

    /** No-op on non-TV devices. Uniquely enqueues one sync pass carrying [reason] as input data. */
    fun schedule(context: Context, reason: String) {
        // The application context keeps WorkManager from retaining an Activity.
        val appContext = context.applicationContext
        if (!appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return

        val request = OneTimeWorkRequest.Builder(TvHomeSyncWorker::class.java)
            .setInputData(Data.Builder().putString(KEY_REASON, reason).build())
            .setInitialDelay(INITIAL_DELAY_SECONDS, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .addTag(UNIQUE_WORK_NAME)
            .build()

        // Any enqueue error is swallowed, so schedule never throws to its caller.
        runCatching {
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }.onFailure { t ->
            // Enqueue failures are logged, not rethrown.
            Log.w("TvHomeSyncScheduler", "enqueue failed ($reason): ${t.message}")
        }
    }
}
