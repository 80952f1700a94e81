package net.torlazo.radio.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.RadioPlayerApplication
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.util.SystemClock

/**
 * Reschedules the wake alarm after events that lose AlarmManager registrations.
 *
 * Handles: BOOT_COMPLETED, LOCKED_BOOT_COMPLETED, MY_PACKAGE_REPLACED,
 * TIME_SET, TIMEZONE_CHANGED.
 *
 * Does NOT start playback directly — only reschedules the next alarm.
 */
class WakeAlarmBootstrapReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // Unlisted actions return before goAsync, so no pending result is left open.
        if (action !in HANDLED_ACTIONS) return

        // goAsync keeps the broadcast alive past onReceive; finally always calls finish, including
        // on the early return below.
        val pending = goAsync()
        try {
            // Any other Application type skips rescheduling silently.
            val app = context.applicationContext as? RadioPlayerApplication ?: return
            val prefs = app.container.userPreferencesRepository
            val scheduler = WakeAlarmScheduler(context)
            // runBlocking holds the receiver thread until the reschedule completes; the work
            // itself runs on IO.
            runBlocking(Dispatchers.IO) {
                rescheduleOnly(prefs, scheduler, SystemClock.nowMs())
            }
            Log.i(TAG, "reschedule after $action")
        } catch (t: Throwable) {
            Log.w(TAG, "reschedule failed: ${t.message}")
        } finally {
            pending.finish()
        }
    }

    companion object {
        private const val TAG = "WakeAlarmBootstrap"

        /**
         * Only reschedules the wake alarm.
         *
         * A RELATIVE one-time alarm is never advanced: if its
         * [WakeAlarmConfig.nextTriggerEpochMs] is null or has expired (<= nowMs),
         * the alarm is disabled and not replayed.
         *
         * Must be called from a coroutine context (runBlocking or suspend caller).
         */
        suspend fun rescheduleOnly(
            prefs: UserPreferencesRepository,
            scheduler: WakeAlarmScheduler,
            nowMs: Long,
            zoneId: ZoneId = ZoneId.systemDefault(),
        ) {
            val config = prefs.getWakeAlarmConfig()
            // An enabled but invalid config is cancelled and persisted as disabled.
            if (!config.enabled || !WakeAlarmLogic.isValidForEnable(config)) {
                scheduler.cancel()
                // Disable an enabled alarm that is not valid.
                if (config.enabled) prefs.setWakeAlarmConfig(config.copy(enabled = false))
                return
            }

            // Without exact alarm permission the config is stored unchanged and
            // the alarm is cancelled instead of being scheduled inexactly.
            val exactAllowed = scheduler.canScheduleExact()
            if (!exactAllowed) {
                prefs.setWakeAlarmConfig(config.copy())
                scheduler.cancel()
                return
            }

            val updated = when (config.mode) {
                WakeAlarmMode.Relative -> {
                    // If the one-time target has passed, disable it — never replay.
                    val trigger = config.nextTriggerEpochMs
                    // A trigger equal to nowMs counts as expired.
                    if (trigger == null || trigger <= nowMs) {
                        config.copy(enabled = false)
                    } else {
                        // Trigger is still in the future — reschedule as-is.
                        config
                    }
                }
                WakeAlarmMode.Weekly -> {
                    // Recompute the next occurrence from the current time.
                    WakeAlarmLogic.withComputedNext(config.copy(), nowMs, zoneId)
                }
            }
            // Persisted before scheduling, so a disabled Relative alarm stays disabled even if
            // schedule throws.
            prefs.setWakeAlarmConfig(updated)

            val trigger = updated.nextTriggerEpochMs
            // Weekly recomputation may yield null; only a strictly future trigger is scheduled.
            if (updated.enabled && trigger != null && trigger > nowMs) {
                scheduler.schedule(trigger)
            } else {
                scheduler.cancel()
            }
        }

        /**
         * ACTION_TIME_CHANGED is the TIME_SET broadcast named in the class docs.
         */
        val HANDLED_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
        )
    }
}
