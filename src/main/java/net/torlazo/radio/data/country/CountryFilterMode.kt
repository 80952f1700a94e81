package net.torlazo.radio.data.country

/**
 * Which countries populate browse feeds: all of them or a selected set.
 */
enum class CountryFilterMode {
    ALL,
    SELECTED;

    companion object {
        /**
         * Matching is trimmed and case-insensitive; null or unknown values fall back to ALL.
         */
        fun fromStorage(raw: String?): CountryFilterMode =
            entries.firstOrNull { it.name == raw?.trim()?.uppercase() } ?: ALL
    }
}
