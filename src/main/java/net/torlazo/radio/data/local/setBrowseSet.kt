/*
 * Writes a cleaned string set under a preference key and first removes the optional single-value
 * key.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun setBrowseSet(
    prefs: MutablePreferences,
    legacyKey: Preferences.Key<String>?,
    values: Set<String>,
    setKey: Preferences.Key<Set<String>>,
) {
    legacyKey?.let(prefs::remove)
    // Trimming before the set merge turns {" a", "a ", " "} into {"a", ""}, and the blank entry is
    // then filtered out.
    val cleaned = values.map(String::trim).filter(String::isNotEmpty).toSet()
    // An empty result removes the key.
    if (cleaned.isEmpty()) {
        prefs.remove(setKey)
    } else {
        prefs[setKey] = cleaned
    }
}
