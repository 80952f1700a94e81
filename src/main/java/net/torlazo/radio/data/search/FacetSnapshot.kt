package net.torlazo.radio.data.search

/** Facet options with counts and selection state, grouped by facet. */
data class FacetSnapshot(
    val countries: List<FacetOption> = emptyList(),
    val languages: List<FacetOption> = emptyList(),
    val categories: List<FacetOption> = emptyList(),
    val codecs: List<FacetOption> = emptyList(),
    val bitrates: List<FacetOption> = emptyList(),
) {
    companion object {
        /**
         * Shared default with every facet empty; all fields are read-only, so one instance serves
         * every caller.
         */
        val EMPTY = FacetSnapshot()
    }
}
