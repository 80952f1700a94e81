/*
 * Writes the sleep-timer deadline (epoch ms) into mutable preferences, or clears it.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySleepTimerDeadline(prefs: MutablePreferences, deadlineEpochMs: Long?) {
    // Null, zero or negative values remove the key.
    if (deadlineEpochMs != null && deadlineEpochMs > 0) {
        prefs[UserPreferencesRepository.KEY_SLEEP_DEADLINE] = deadlineEpochMs
    } else {
        prefs.remove(UserPreferencesRepository.KEY_SLEEP_DEADLINE)
    }
}
