/*
 * Writes the visualizer preset mode [name] into a DataStore edit under KEY_VIZ_MODE by delegating
 * to the repository's putOrRemoveString helper.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.KEY_VIZ_MODE
import net.torlazo.radio.data.local.UserPreferencesRepository.Companion.putOrRemoveString

/** Stores the visualizer preset mode [name] under [KEY_VIZ_MODE]. */
internal fun MutablePreferences.putVisualizerPresetMode(name: String) {
    putOrRemoveString(this, KEY_VIZ_MODE, name)
}
