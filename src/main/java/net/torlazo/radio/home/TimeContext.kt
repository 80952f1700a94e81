package net.torlazo.radio.home

import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId

/** The time axis of the recommendations. Pure value — cheap to compute and to test. */
data class TimeContext(val daypart: Daypart, val dayType: DayType) {
    companion object {
        /** A neutral default context. */
        val NEUTRAL = TimeContext(Daypart.DAYTIME, DayType.WEEKDAY)

        /** Builds a context for an absolute instant in a given zone. */
        fun at(epochMs: Long, zoneId: ZoneId): TimeContext {
            // Day and hour come from the given zone, so the same instant can land on a different
            // daypart or day type in another zone.
            val local = Instant.ofEpochMilli(epochMs).atZone(zoneId)
            val day = when (local.dayOfWeek) {
                DayOfWeek.SATURDAY, DayOfWeek.SUNDAY -> DayType.WEEKEND
                else -> DayType.WEEKDAY
            }
            return TimeContext(Daypart.ofHour(local.hour), day)
        }
    }
}
