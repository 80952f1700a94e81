/*
 * Maps a digit to a station ID in the stored number presets.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNumberPreset(prefs: MutablePreferences, digit: Int, id: String) {
    val current = UserPreferencesRepository.readNumberPresets(prefs)
    // An identical mapping returns early; otherwise any earlier ID for that digit is replaced.
    if (current[digit] == id) return
    UserPreferencesRepository.writeNumberPresets(prefs, current + (digit to id))
}
