package net.torlazo.radio.alarm

import android.app.AlarmManager
import android.content.Intent
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.playback.PlaybackPhase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WakeAlarmPlaybackTest {
    private val host = PlaybackHost()
    private val coordinator = host.container.wakeAlarmCoordinator
    private val prefs = host.container.userPreferencesRepository
    private val alarmManager = host.app.getSystemService(AlarmManager::class.java)!!
    private val alarms = shadowOf(alarmManager)

    @After
    fun tearDown() {
        runBlocking { coordinator.disable() }
        host.close()
    }

    @Test
    fun alarmIsScheduledExactlyAndItsReceiverPlaysTheStationThenReschedules() {
        val weekly = WakeAlarmConfig(mode = WakeAlarmMode.Weekly, hour = 7, weekdays = WakeAlarmConfig.WEEKDAY_PRESET_EVERY_DAY)
        // The stored snapshot keeps an outdated stream address (404); the catalog's current one plays.
        val station = host.station("stub-tone-a")!!.copy(streamUrl = host.server.streamUrl("moved"))

        // Without the exact-alarm permission the state says so and nothing is scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(ExactAlarmPermissionState.Denied, coordinator.permissionState())
        assertFalse(runBlocking { coordinator.enable(weekly, station) })
        assertNull(alarms.peekNextScheduledAlarm())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(ExactAlarmPermissionState.Granted, coordinator.permissionState())
        assertTrue(runBlocking { coordinator.enable(weekly, station) })
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.isAllowWhileIdle)
        assertEquals(runBlocking { prefs.getWakeAlarmConfig() }.nextTriggerEpochMs, alarm.triggerAtMs)

        // The alarm fires: WakeAlarmReceiver plays the station and schedules the next one.
        alarms.fireAlarm(alarm)
        host.waitUntil("alarm station playing") {
            host.state.phase == PlaybackPhase.Playing && host.state.stationId == "stub-tone-a"
        }
        host.waitUntil("next alarm") { alarms.peekNextScheduledAlarm() != null }
        assertTrue(runBlocking { prefs.getWakeAlarmConfig() }.enabled)

        // A playback start that throws still moves the weekly alarm on to its next day.
        val fired = runBlocking { prefs.getWakeAlarmConfig() }.nextTriggerEpochMs!!
        runBlocking {
            WakeAlarmReceiver.handleFire(prefs, WakeAlarmScheduler(host.app), play = { error("no player") }, selectStation = {}, nowMs = fired)
        }
        val next = runBlocking { prefs.getWakeAlarmConfig() }.nextTriggerEpochMs!!
        assertTrue(next > fired)
        assertEquals(next, alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        // After a reboot the OS has forgotten the alarm: the bootstrap receiver sets it again.
        alarms.scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.waitUntil("alarm after boot") { alarms.peekNextScheduledAlarm() != null }
    }
}
