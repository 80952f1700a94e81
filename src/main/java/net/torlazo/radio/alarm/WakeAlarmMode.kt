package net.torlazo.radio.alarm

/** Trigger cadence for [WakeAlarmConfig]. */
enum class WakeAlarmMode {
    /** One-shot alarm that fires once after [WakeAlarmConfig.relativeMinutes] minutes. */
    Relative,

    /** Recurring alarm that fires every week on [WakeAlarmConfig.hour]:[WakeAlarmConfig.minute] for [WakeAlarmConfig.weekdays]. */
    Weekly;

    companion object {
        /**
         * Matching ignores case; null or unknown values fall back to Relative.
         */
        fun fromStorage(raw: String?): WakeAlarmMode =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: Relative
    }
}
