/*
 * Keeps the stored wake-alarm config and the OS alarm in step: preferences are read and written
 * through the repository, while the scheduler checks exact-alarm permission, schedules and
 * cancels. enable saves the computed config before scheduling and reverts it to disabled if
 * scheduling fails. Other methods clear nextTriggerEpochMs before cancelling. Clock and zone are
 * injected functions read during enable.
 */
package net.torlazo.radio.alarm

import android.content.Context
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.torlazo.radio.data.local.UserPreferencesRepository
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.util.SystemClock

/**
 * Coordinates wake-alarm preferences and OS alarm scheduling.
 */
class WakeAlarmCoordinator(
    context: Context,
    private val preferencesRepository: UserPreferencesRepository,
    private val scheduler: WakeAlarmScheduler = WakeAlarmScheduler(context),
    private val clock: () -> Long = { SystemClock.nowMs() },
    private val zoneId: () -> ZoneId = { ZoneId.systemDefault() }
) {
    /** Wake-alarm config taken from the stored preferences. */
    val config: Flow<WakeAlarmConfig> = preferencesRepository.preferences.map { it.wakeAlarm }

    fun permissionState(): ExactAlarmPermissionState = scheduler.permissionState()

    fun openExactAlarmSettings(): Boolean = scheduler.openExactAlarmSettings()

    // Acts only when the stored config is enabled but exact scheduling is refused; enabled stays
    // true, so only the trigger is dropped.
    suspend fun refreshPermissionAwareState() {
        val current = preferencesRepository.getWakeAlarmConfig()
        if (!current.enabled) return
        if (scheduler.canScheduleExact()) return
        // Exact alarms unavailable: clear the pending trigger and cancel the OS alarm
        preferencesRepository.setWakeAlarmConfig(current.copy(nextTriggerEpochMs = null))
        scheduler.cancel()
    }

    // Returns true only when the config is valid, permission is granted, a next trigger is
    // computed and the OS alarm is scheduled; every other path returns false.
    suspend fun enable(config: WakeAlarmConfig, station: RadioStation): Boolean {
        val withStation = config.withStation(station).copy(enabled = true)

        if (!WakeAlarmLogic.isValidForEnable(withStation)) return false

        // Without exact-alarm permission the station-bound draft is still saved, but disabled and
        // with no trigger.
        if (!scheduler.canScheduleExact()) {
            preferencesRepository.setWakeAlarmConfig(
                withStation.copy(enabled = false, nextTriggerEpochMs = null)
            )
            return false
        }

        // Relative mode clears any earlier trigger before the next one is computed from clock()
        // and zoneId().
        val sanitized =
            if (withStation.mode == WakeAlarmMode.Relative) {
                withStation.copy(nextTriggerEpochMs = null)
            } else {
                withStation
            }
        val ready = WakeAlarmLogic.withComputedNext(sanitized, clock(), zoneId())
        // A null trigger returns false before anything is persisted.
        val trigger = ready.nextTriggerEpochMs ?: return false

        // Persist before scheduling the OS alarm.
        preferencesRepository.setWakeAlarmConfig(ready)

        val scheduled = scheduler.schedule(trigger)
        // On failure the saved config is replaced by a disabled one and the OS alarm cancelled, so
        // preferences are not left enabled without a scheduled alarm.
        if (!scheduled) {
            preferencesRepository.setWakeAlarmConfig(
                ready.copy(enabled = false, nextTriggerEpochMs = null)
            )
            scheduler.cancel()
            return false
        }
        return true
    }

    /** Turns the alarm off in preferences and cancels the OS alarm. */
    suspend fun disable() {
        val current = preferencesRepository.getWakeAlarmConfig()
        preferencesRepository.setWakeAlarmConfig(
            current.copy(enabled = false, nextTriggerEpochMs = null)
        )
        scheduler.cancel()
    }

    /** Disables the alarm and cancels the OS alarm; the other draft fields are kept. */
    suspend fun cancelOsAlarmKeepDraft() {
        val current = preferencesRepository.getWakeAlarmConfig()
        preferencesRepository.setWakeAlarmConfig(
            current.copy(enabled = false, nextTriggerEpochMs = null)
        )
        scheduler.cancel()
    }
}
