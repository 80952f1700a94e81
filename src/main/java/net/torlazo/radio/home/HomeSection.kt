package net.torlazo.radio.home

/**
 * One section of the adaptive Home, as station IDs in display order. [titleKey] is a resource key
 * the UI resolves (it may carry a runtime argument like a genre/country name via [argument]).
 * No Android here — pure.
 */
data class HomeSection(
    val id: String,
    val type: HomeSectionType,
    val titleKey: String,
    val stationIds: List<String>,
    /** Runtime label argument for titles like "Country Pick: X" / "More in {Genre}" / a daypart name. */
    val argument: String? = null
) {
    /**
     * True only when there are no station IDs; the composer filters such sections out after
     * de-duplication.
     */
    val isEmpty: Boolean get() = stationIds.isEmpty()
}
