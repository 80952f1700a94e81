/*
 * Checks how WakeAlarmLogic computes the next trigger for relative and weekly alarms, and how each
 * kind is updated after it fires. Local wall times are turned into epoch milliseconds in one fixed
 * zone, so the expected values are written as clock times. The helper next recomputes the trigger
 * from a config and a current time and returns only that trigger.
 */
package net.torlazo.radio.alarm

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class WakeAlarmLogicTest {
    /**
     * The spring-forward test below relies on this zone's daylight-saving gap.
     */
    private val zone = ZoneId.of("Europe/Ljubljana")
    private val armed = WakeAlarmConfig(
        enabled = true, stationId = "st", stationName = "Radio Val", stationStreamUrl = "https://radio.invalid/live",
    )

    /**
     * If the local time falls in a DST gap, atZone moves it later by the gap's length.
     */
    private fun at(local: String) = LocalDateTime.parse(local).atZone(zone).toInstant().toEpochMilli()
    private fun next(config: WakeAlarmConfig, now: Long) = WakeAlarmLogic.withComputedNext(config, now, zone).nextTriggerEpochMs

    @Test
    fun relativeAlarmFiresOnceAfterItsMinutes() {
        val now = at("2025-03-10T06:00")
        val set = WakeAlarmLogic.withComputedNext(armed.copy(relativeMinutes = 30), now, zone)
        assertEquals(now + 30 * 60_000L, set.nextTriggerEpochMs)
        // Recomputing later keeps the pending trigger instead of pushing it back.
        assertEquals(set.nextTriggerEpochMs, next(set, now + 60_000))
        // Zero minutes still gives a trigger one minute after now, not now itself.
        assertEquals(now + 60_000L, next(armed.copy(relativeMinutes = 0), now))
        // 5,000 minutes is about 83 hours, but the trigger is capped at 24 hours after now.
        assertEquals(now + 24 * 3_600_000L, next(armed.copy(relativeMinutes = 5_000), now))
        // Disabled, or without a playable station snapshot, there is no trigger.
        assertNull(next(set.copy(enabled = false), now))
        assertNull(next(armed.copy(stationStreamUrl = " "), now))
        // A relative alarm fires only once, so firing disables it and clears its trigger.
        val fired = WakeAlarmLogic.afterRelativeFired(set)
        assertFalse(fired.enabled)
        assertNull(fired.nextTriggerEpochMs)
    }

    @Test
    fun weeklyAlarmTakesTheNextChosenDayStrictlyAfterNow() {
        val weekdays = armed.copy(mode = WakeAlarmMode.Weekly, hour = 7, minute = 0, weekdays = WakeAlarmConfig.WEEKDAY_PRESET_MON_FRI)
        // 2025-03-10 is a Monday.
        assertEquals(at("2025-03-10T07:00"), next(weekdays, at("2025-03-10T06:59")))
        // At exactly 07:00 the Monday slot is not strictly after now, so Tuesday is chosen.
        assertEquals(at("2025-03-11T07:00"), next(weekdays, at("2025-03-10T07:00")))
        // This is Friday after 07:00, and the preset leaves out the weekend, so the next trigger
        // is Monday.
        assertEquals(at("2025-03-17T07:00"), next(weekdays, at("2025-03-14T08:00")))
        val mondays = weekdays.copy(weekdays = setOf(DayOfWeek.MONDAY))
        assertEquals(at("2025-03-17T07:00"), next(mondays, at("2025-03-10T07:00")))
        // After a weekly alarm fires, the next one is computed from the firing time.
        val fired = WakeAlarmLogic.afterWeeklyFired(mondays.copy(nextTriggerEpochMs = at("2025-03-10T07:00")))
        assertEquals(at("2025-03-17T07:00"), next(fired, at("2025-03-10T07:00:05")))
        // 02:30 on the spring-forward Sunday does not exist; it fires an hour later.
        val sundays = weekdays.copy(hour = 2, minute = 30, weekdays = setOf(DayOfWeek.SUNDAY))
        assertEquals(at("2025-03-30T03:30"), next(sundays, at("2025-03-29T12:00")))
        assertNull(next(weekdays.copy(weekdays = emptySet()), at("2025-03-10T06:00")))
    }
}
