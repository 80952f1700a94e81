/*
 * Removes the preset stored for one digit; a digit with no preset returns without writing
 * anything.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.removeNumberPreset(digit: Int) {
    val current = UserPreferencesRepository.readNumberPresets(this)
    if (digit !in current) return
    UserPreferencesRepository.writeNumberPresets(this, current - digit)
}
