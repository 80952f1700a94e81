/*
 * Runs the work on its own thread while goAsync keeps the broadcast alive. It reaches the rest of
 * the TV-home code through TvHomeIdentity, the preferences repository and TvHomeSyncScheduler.
 */
package net.torlazo.radio.tv.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.TvContractCompat
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.appContainer

/**
 * Handles [TvContractCompat.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED]: records the station behind
 * the dropped preview program as suppressed, deletes the preview program and schedules a resync.
 */
class TvHomeBrowsableDisabledReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TvContractCompat.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED) return
        val programId = intent.getLongExtra(TvContractCompat.EXTRA_PREVIEW_PROGRAM_ID, -1L)
        // A missing extra reads as -1, so non-positive ids are dropped before any async work
        // starts.
        if (programId <= 0) return
        // finish() in the finally block runs on every path, including thrown errors, so the
        // pending broadcast is always completed.
        val pending = goAsync()
        val app = context.applicationContext
        Thread {
            try {
                // Resolve the station behind the row being dropped.
                val stationId = runCatching {
                    // A failed lookup or an absent program gives null, which skips the suppression
                    // but still deletes and resyncs.
                    PreviewChannelHelper(app).getPreviewProgram(programId)?.internalProviderId
                }.getOrNull()?.let(TvHomeIdentity::stationIdFromProgramKey)

                if (stationId != null) {
                    runCatching {
                        // runBlocking blocks only this worker thread until the preference write
                        // completes.
                        runBlocking {
                            app.appContainer.userPreferencesRepository
                                .addTvHomeSuppression(TvHomeIdentity.suppressionKey(stationId))
                        }
                    }.onFailure { Log.w(TAG, "persist suppression failed: ${it.message}") }
                }

                // Delete the preview program; failures are ignored.
                runCatching { PreviewChannelHelper(app).deletePreviewProgram(programId) }

                // This runs after the suppression write has finished, so the resync sees the
                // station as suppressed.
                TvHomeSyncScheduler.schedule(app, "browsable_disabled")
            } catch (t: Throwable) {
                Log.w(TAG, "onReceive failed: ${t.message}")
            } finally {
                pending.finish()
            }
        }.start()
    }

    private companion object {
        const val TAG = "TvHomeBrowsableDisabled"
    }
}
