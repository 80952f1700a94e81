package net.torlazo.radio.data.search

/**
 * Immutable filter state for the faceted station browser.
 *
 * All fields are sets; an empty set for a given field means "no filter active on that axis".
 * [EMPTY] (the default) has no filters active.
 *
 * Facet semantics:
 * - [countryCodes] — normalized country codes (see [CountryDisplayNames.normalize]).
 * - [languageKeys] — canonical language keys (see [StationBrowseLogic.canonicalLanguageKey]).
 * - [categoryKeys] — category keys as produced by [StationBrowseLogic.categoryKeysFor].
 * - [codecClasses] — [CodecClass] enum instances; only stations whose codec maps to one of these classes pass.
 * - [bitrateBuckets] — [BitrateBucket] enum instances; only stations whose bitrate falls within one of
 *   these buckets pass. Stations whose bitrate maps to no bucket are excluded when buckets are active.
 */
data class StationFilterState(
    val countryCodes: Set<String>   = emptySet(),
    val languageKeys: Set<String>   = emptySet(),
    val categoryKeys: Set<String>   = emptySet(),
    val codecClasses: Set<CodecClass>   = emptySet(),
    val bitrateBuckets: Set<BitrateBucket> = emptySet(),
) {
    /** Count of active filter axes (useful for showing a badge). */
    val activeFacetCount: Int get() =
        listOf(countryCodes, languageKeys, categoryKeys, codecClasses, bitrateBuckets)
            .count { it.isNotEmpty() }

    /** True when no filters are active. */
    val isEmpty: Boolean get() =
        countryCodes.isEmpty() && languageKeys.isEmpty() && categoryKeys.isEmpty() &&
        codecClasses.isEmpty() && bitrateBuckets.isEmpty()

    companion object {
        val EMPTY = StationFilterState()
    }
}
