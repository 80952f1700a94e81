/*
 * Holds a wake alarm's settings as an immutable value: whether it is on, relative or fixed-time
 * mode, delay or clock time, repeat weekdays, station details and the next trigger time.
 * withStation writes the station fields, and toStationSnapshot rebuilds a RadioStation from them
 * alone.
 */
package net.torlazo.radio.alarm

import java.time.DayOfWeek
import net.torlazo.radio.data.model.RadioStation

data class WakeAlarmConfig(
    val enabled: Boolean = false,
    val mode: WakeAlarmMode = WakeAlarmMode.Relative,
    val relativeMinutes: Int = 15,
    val hour: Int = 7,
    val minute: Int = 0,
    val weekdays: Set<DayOfWeek> = emptySet(),
    val stationId: String? = null,
    val stationName: String? = null,
    val stationStreamUrl: String? = null,
    val stationLogoUrl: String? = null,
    val stationCountry: String? = null,
    val stationCountryCode: String? = null,
    val nextTriggerEpochMs: Long? = null,
) {
    /**
     * Only id, name and stream URL must be non-blank; logo and country may be null.
     */
    fun hasStationSnapshot(): Boolean =
        !stationId.isNullOrBlank() && !stationName.isNullOrBlank() && !stationStreamUrl.isNullOrBlank()

    /**
     * Returns null unless hasStationSnapshot holds; the three required fields are trimmed, and the
     * unnamed positional arguments get null, an empty list or false.
     */
    fun toStationSnapshot(): RadioStation? {
        if (!hasStationSnapshot()) return null
        return RadioStation(
            id = stationId.orEmpty().trim(),
            name = stationName.orEmpty().trim(),
            streamUrl = stationStreamUrl.orEmpty().trim(),
            logoUrl = stationLogoUrl,
            null,
            country = stationCountry,
            countryCode = stationCountryCode,
            null,
            emptyList(),
            null,
            null,
            false,
        )
    }

    /**
     * The schedule fields and nextTriggerEpochMs are kept, and the station values are stored
     * untrimmed.
     */
    fun withStation(station: RadioStation): WakeAlarmConfig = copy(
        stationId = station.id,
        stationName = station.name,
        stationStreamUrl = station.streamUrl,
        stationLogoUrl = station.logoUrl,
        stationCountry = station.country,
        stationCountryCode = station.countryCode,
    )

    companion object {
        // The default relativeMinutes of 15 matches the first preset.
        val RELATIVE_PRESETS_MINUTES = listOf(15, 30, 60)
        val WEEKDAY_PRESET_MON_FRI = setOf(
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY,
        )
        val WEEKDAY_PRESET_WEEKEND = setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
        val WEEKDAY_PRESET_EVERY_DAY = DayOfWeek.entries.toSet()
    }
}
