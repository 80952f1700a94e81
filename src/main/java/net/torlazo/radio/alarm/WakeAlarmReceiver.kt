/*
 * Handles the wake-alarm broadcast: it checks the intent, then on a worker thread loads the saved
 * alarm config, starts the chosen station and either reschedules or cancels the next alarm.
 * handleFire holds that logic and takes prefs, scheduler, playback and lookup as parameters.
 * onReceive wires these from the application container and supplies a play function that runs on
 * the main thread. goAsync keeps the broadcast alive until finish is called in the worker's
 * finally block.
 */
package net.torlazo.radio.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.RadioPlayerApplication
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.StreamUrlPolicy
import net.torlazo.radio.util.SystemClock
import java.time.ZoneId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class WakeAlarmReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_FIRE = "net.torlazo.radio.action.WAKE_ALARM_FIRE"
        private const val TAG = "WakeAlarmReceiver"

        /**
         * Order matters: the config is checked first, then the station is resolved and played, and
         * the schedule is advanced last, whether or not playback started. A config that is
         * disabled or has no station snapshot only cancels the scheduler.
         */
        suspend fun handleFire(
            prefs: UserPreferencesRepository,
            scheduler: WakeAlarmScheduler,
            play: suspend (RadioStation) -> Unit,
            selectStation: suspend (String) -> Unit,
            nowMs: Long,
            zoneId: ZoneId = ZoneId.systemDefault(),
            catalogLookup: (String) -> RadioStation? = { null },
        ) {
            val config = prefs.getWakeAlarmConfig()
            if (!config.enabled || !config.hasStationSnapshot()) {
                scheduler.cancel()
                return
            }

            // A catalog entry takes precedence over the stored snapshot. The id is trimmed before
            // lookup, so a stored id with surrounding spaces still matches.
            var station = catalogLookup(config.stationId!!.trim()) ?: config.toStationSnapshot()
            if (station == null) {
                Log.w(TAG, "no station snapshot")
                // With no station at all, the config is saved as disabled so later fires stop at
                // the first check.
                prefs.setWakeAlarmConfig(config.copy(enabled = false))
                scheduler.cancel()
                return
            }

            val playable = StreamUrlPolicy.resolvePlaybackUrl(station.streamUrl)
            // A blank resolved URL skips playback and selection, but the schedule below still
            // advances.
            if (playable.url.isNotBlank()) {
                selectStation(station.id)
                try {
                    play(station.copy(streamUrl = playable.url))
                } catch (e: Exception) {
                    // Cancellation is rethrown so that coroutine cancellation is not swallowed as
                    // an ordinary playback failure.
                    if (e is CancellationException) throw e
                    Log.e(TAG, "playback start failed", e)
                }
            } else {
                Log.w(TAG, "stream url blank")
            }

            // This also runs when play throws an exception; that failure is logged above and the
            // schedule still advances.
            when (config.mode) {
                WakeAlarmMode.Relative -> {
                    // A relative alarm is one-shot: the config is rewritten by afterRelativeFired
                    // and no further alarm is scheduled.
                    prefs.setWakeAlarmConfig(WakeAlarmLogic.afterRelativeFired(config))
                    scheduler.cancel()
                }
                WakeAlarmMode.Weekly -> {
                    // Enabled is forced true before the next trigger is computed from nowMs in
                    // zoneId.
                    val next = WakeAlarmLogic.withComputedNext(
                        WakeAlarmLogic.afterWeeklyFired(config).copy(enabled = true),
                        nowMs,
                        zoneId,
                    )
                    prefs.setWakeAlarmConfig(next)
                    val t = next.nextTriggerEpochMs
                    // The alarm is scheduled only when a trigger exists and exact alarms are
                    // allowed; otherwise any pending alarm is cancelled.
                    if (t != null && scheduler.canScheduleExact()) scheduler.schedule(t)
                    else scheduler.cancel()
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_FIRE) {
            Log.w(TAG, "ignored action=${intent?.action}")
            return
        }
        // An intent with no package set is accepted; only an explicit package naming another app
        // is rejected.
        if (intent.`package` != null && intent.`package` != context.packageName) {
            Log.w(TAG, "ignored foreign package intent")
            return
        }
        val pending = goAsync()
        // The work runs on a worker thread: play waits for the main thread, on which onReceive
        // itself runs.
        Thread {
            try {
                // The safe cast yields null when the application is a different class, and that
                // case ends with finish in the finally block.
                val app = context.applicationContext as? RadioPlayerApplication
                if (app == null) {
                    Log.e(TAG, "application not RadioPlayerApplication")
                    return@Thread
                }
                val container = app.container
                val prefs = container.userPreferencesRepository
                val scheduler = WakeAlarmScheduler(context)
                // runBlocking holds the worker thread until handleFire completes, so
                // pending.finish runs only after the schedule is updated.
                runBlocking(Dispatchers.IO) {
                    handleFire(
                        prefs = prefs,
                        scheduler = scheduler,
                        play = { station ->
                            // Playback is started on the main thread; wait up to 20 s for it and rethrow its failure.
                            val latch = CountDownLatch(1)
                            var error: Throwable? = null
                            val executor = ContextCompat.getMainExecutor(context)
                            executor.execute {
                                try {
                                    // connect is called before playStation on the same main-thread
                                    // task.
                                    container.playbackController.connect()
                                    container.playbackController.playStation(station)
                                } catch (t: Throwable) {
                                    // The failure is captured here and rethrown on the worker
                                    // thread after the latch releases.
                                    error = t
                                } finally {
                                    // The countdown sits in finally so the waiting thread is
                                    // released on both success and failure.
                                    latch.countDown()
                                }
                            }
                            latch.await(20, TimeUnit.SECONDS)
                            error?.let { throw it }
                        },
                        selectStation = { id -> prefs.selectStation(id) },
                        nowMs = SystemClock.nowMs(),
                        catalogLookup = container.stationRepository::findById,
                    )
                }
            } catch (t: Throwable) {
                Log.e(TAG, "wake fire failed: ${t.message}", t)
            } finally {
                // finish runs on every path, including an early return or a thrown error.
                pending.finish()
            }
        }.start()
    }
}
