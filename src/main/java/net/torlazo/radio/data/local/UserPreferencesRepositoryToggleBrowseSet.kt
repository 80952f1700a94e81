package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

/** Toggles [v] in the set under [setKey], migrating a legacy single value first and dropping the legacy key. */
internal suspend fun MutablePreferences.toggleBrowseSetEdit(
    setKey: Preferences.Key<Set<String>>,
    legacyKey: Preferences.Key<String>?,
    v: String,
) {
    // The set key wins over the legacy value; a blank legacy value counts as none.
    val current = (this[setKey]
        ?: legacyKey?.let { key -> this[key]?.trim()?.takeIf { it.isNotEmpty() }?.let { setOf(it) } }
        ?: emptySet())
        .toMutableSet()
        .also { _ ->
            if (legacyKey != null) {
                remove(legacyKey)
            }
        }
    if (!current.add(v)) {
        current.remove(v)
    }
    // An empty result deletes the key instead of storing an empty set.
    if (current.isEmpty()) {
        remove(setKey)
    } else {
        this[setKey] = current
    }
}
