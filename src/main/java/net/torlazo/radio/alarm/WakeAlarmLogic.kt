package net.torlazo.radio.alarm

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

/**
 * Pure scheduling rules, kept free of Android dependencies.
 */
object WakeAlarmLogic {

    /**
     * Returns the next epoch-ms at which the alarm should fire, or `null` if the
     * configuration no longer represents a future trigger.
     *
     * A relative alarm that already produced a
     * [WakeAlarmConfig.nextTriggerEpochMs] in the future simply returns that
     * value.
     */
    fun nextTriggerEpochMs(
        config: WakeAlarmConfig,
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long? {
        // Disabled configs and configs without a station snapshot never produce a trigger,
        // whatever the mode.
        if (!config.enabled) return null
        if (!config.hasStationSnapshot()) return null
        return when (config.mode) {
            WakeAlarmMode.Relative -> {
                // Clamped to 1..1440 minutes, so 30 minutes gives a delay of 1,800,000 ms.
                val delayMs = config.relativeMinutes.coerceIn(1, 24 * 60) * 60_000L
                val cached = config.nextTriggerEpochMs
                // Reusing a future cached trigger keeps repeated recomputes from pushing the alarm
                // later each time.
                if (cached != null && cached > nowEpochMs) cached else nowEpochMs + delayMs
            }
            WakeAlarmMode.Weekly -> {
                if (config.weekdays.isEmpty()) return null
                val hour = config.hour.coerceIn(0, 23)
                val minute = config.minute.coerceIn(0, 59)
                nextWeeklyOccurrence(
                    nowEpochMs = nowEpochMs,
                    zoneId = zoneId,
                    hour = hour,
                    minute = minute,
                    weekdays = config.weekdays,
                )
            }
        }
    }

    /**
     * Earliest future weekly occurrence of [hour]:[minute] on any of [weekdays],
     * relative to [nowEpochMs]. Returns `null` only if [weekdays] is empty.
     */
    fun nextWeeklyOccurrence(
        nowEpochMs: Long,
        zoneId: ZoneId,
        hour: Int,
        minute: Int,
        weekdays: Set<DayOfWeek>,
    ): Long? {
        if (weekdays.isEmpty()) return null
        val now = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId)
        // Out-of-range values are clamped here rather than rejected.
        val timeOfDay = LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
        // Scan nine days so that today's weekday is covered again next week.
        for (offset in 0..8L) {
            val day = now.toLocalDate().plusDays(offset)
            if (day.dayOfWeek !in weekdays) continue
            // A local time that falls in a daylight-saving gap is moved later by the gap length,
            // per java.time rules.
            val candidate = day.atTime(timeOfDay).atZone(zoneId)
            val epoch = candidate.toInstant().toEpochMilli()
            // Strictly after now: a Monday 07:00 alarm checked at Monday 07:00 resolves to the
            // following Monday, at offset 7.
            if (epoch > nowEpochMs) return epoch
        }
        return null
    }

    /**
     * Returns the config to persist after the current alarm fires.
     * Relative alarms flip back to disabled (one-shot); weekly alarms stay
     * enabled with [WakeAlarmConfig.nextTriggerEpochMs] cleared.
     */
    fun afterRelativeFired(config: WakeAlarmConfig): WakeAlarmConfig =
        config.copy(enabled = false, nextTriggerEpochMs = null)

    /**
     * Clearing the cached trigger makes the next recompute scan forward from the current time.
     */
    fun afterWeeklyFired(config: WakeAlarmConfig): WakeAlarmConfig =
        config.copy(nextTriggerEpochMs = null)

    /**
     * Recomputes the persisted `nextTriggerEpochMs`.
     */
    fun withComputedNext(
        config: WakeAlarmConfig,
        nowEpochMs: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): WakeAlarmConfig {
        // Disabled configs never keep a stale trigger.
        if (!config.enabled) return config.copy(nextTriggerEpochMs = null, enabled = false)
        val next = nextTriggerEpochMs(config, nowEpochMs, zoneId)
        return config.copy(nextTriggerEpochMs = next)
    }

    /**
     * ISO day numbers, so Monday encodes as "1" and Sunday as "7".
     */
    fun encodeWeekdays(days: Set<DayOfWeek>): Set<String> =
        days.map { it.value.toString() }.toSet()

    fun decodeWeekdays(raw: Set<String>?): Set<DayOfWeek> {
        if (raw.isNullOrEmpty()) return emptySet()
        // Non-numeric entries and numbers outside 1..7 are dropped rather than failing the decode.
        return raw.mapNotNull { s ->
            val v = s.toIntOrNull() ?: return@mapNotNull null
            DayOfWeek.values().firstOrNull { it.value == v }
        }.toSet()
    }

    /**
     * Stricter than the scheduling path, which clamps out-of-range values instead of rejecting
     * them.
     */
    fun isValidForEnable(config: WakeAlarmConfig): Boolean = when {
        !config.hasStationSnapshot() -> false
        config.mode == WakeAlarmMode.Relative ->
            config.relativeMinutes in 1..(24 * 60)
        config.mode == WakeAlarmMode.Weekly ->
            config.weekdays.isNotEmpty() && config.hour in 0..23 && config.minute in 0..59
        else -> false
    }
}
