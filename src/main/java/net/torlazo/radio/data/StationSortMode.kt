/*
 * Lists the station sort orders and turns a stored name back into one.
 */
package net.torlazo.radio.data

enum class StationSortMode {
    Recommended,
    NameAsc,
    NameDesc,
    FavoritesFirst,
    RecentlyPlayedFirst,
    ;

    companion object {
        fun fromStorage(raw: String?): StationSortMode {
            if (raw.isNullOrBlank()) return Recommended
            // " namedesc " gives NameDesc; unknown text gives Recommended.
            return entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: Recommended
        }
    }
}
