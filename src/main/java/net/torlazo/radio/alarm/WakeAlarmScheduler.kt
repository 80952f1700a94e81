package net.torlazo.radio.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

/**
 * Thin AlarmManager wrapper for querying exact-alarm permission state and
 * scheduling or cancelling the wake alarm.
 */
class WakeAlarmScheduler(context: Context) {

    /**
     * The application context is held so this object does not keep an Activity alive.
     */
    private val appContext = context.applicationContext
    private val alarmManager: AlarmManager =
        appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun permissionState(): ExactAlarmPermissionState =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) ExactAlarmPermissionState.Granted
            else ExactAlarmPermissionState.Denied
        } else {
            ExactAlarmPermissionState.NotRequired
        }

    /**
     * NotRequired counts as allowed, so below Android 12 this is always true.
     */
    fun canScheduleExact(): Boolean = permissionState() != ExactAlarmPermissionState.Denied

    /**
     * Opens the system exact-alarm settings page, falling back to the app
     * details page. Returns `true` when an intent was launched.
     */
    fun openExactAlarmSettings(): Boolean {
        // The exact-alarm settings page only exists from Android 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return runCatching {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:${appContext.packageName}")
                // Required because the activity is started from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
        }.onFailure { error ->
            Log.w(TAG, "exact-alarm settings unavailable: ${error.message}")
        }.map {
            true
        }.getOrElse {
            runCatching {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${appContext.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                appContext.startActivity(fallback)
                true
            }.getOrDefault(false)
        }
    }

    /**
     * Schedules (or re-schedules) the one-shot exact alarm. Returns `false` when
     * the trigger time is not in the future, exact alarms are not permitted, or
     * scheduling fails.
     */
    fun schedule(triggerAtEpochMs: Long): Boolean {
        // Past or current times are rejected, so a stale trigger never fires immediately.
        if (triggerAtEpochMs <= System.currentTimeMillis()) return false
        if (!canScheduleExact()) return false
        // Same action, component and request code every time, so a new schedule replaces the
        // previous alarm.
        val pi = pendingIntent(allowCreate = true)
        return runCatching {
            // Fires at the exact time even while the device is in Doze.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtEpochMs,
                pi,
            )
        }.onFailure { error ->
            Log.w(TAG, "schedule failed: ${error.message}")
        }.isSuccess
    }

    fun cancel() {
        runCatching {
            // Matching relies on the same intent and request code used by schedule.
            alarmManager.cancel(pendingIntent(allowCreate = false))
            pendingIntent(allowCreate = false).cancel()
        }
    }

    private fun pendingIntent(allowCreate: Boolean): PendingIntent {
        val intent = Intent(appContext, WakeAlarmReceiver::class.java).apply {
            action = "net.torlazo.radio.action.WAKE_ALARM_FIRE"
            // The explicit package keeps the broadcast inside this app.
            setPackage(appContext.packageName)
        }
        val flags = (if (allowCreate) PendingIntent.FLAG_UPDATE_CURRENT
        else PendingIntent.FLAG_NO_CREATE) or PendingIntent.FLAG_IMMUTABLE
        // Lookups without creation still use FLAG_UPDATE_CURRENT so a non-null intent is returned.
        return PendingIntent.getBroadcast(
            appContext,
            REQUEST_CODE,
            intent,
            if (!allowCreate) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else flags,
        )
    }

    companion object {
        private const val TAG = "WakeAlarmScheduler"
        /**
         * Must stay constant, or cancel would no longer find alarms scheduled earlier.
         */
        const val REQUEST_CODE = WakeAlarmIds.PENDING_INTENT_REQUEST_CODE
    }
}
