package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.writeWakeAlarm

/** Stores the whole wake-alarm [config] through the repository's wake-alarm writer. */
private fun MutablePreferences.writeWakeAlarmConfig(config: WakeAlarmConfig) {
    // Thin wrapper: how the alarm's fields are stored is defined by writeWakeAlarm, and
    // readWakeAlarm must stay in step with it.
    writeWakeAlarm(this, config)
}
