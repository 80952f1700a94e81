package net.torlazo.radio.home

/**
 * De-duplicates station IDs across sections: explicit sections always keep their stations; a
 * later adaptive section loses stations already shown, but is refilled with some of them (in its
 * own order) if it would otherwise hold fewer than [MIN_ADAPTIVE_SIZE] stations, and is dropped
 * if it would end up empty. Pure — no Android.
 */
object HomeDeduplicator {

    fun dedupe(sections: List<HomeSection>): List<HomeSection> {
        val seen = HashSet<String>()
        return sections.mapNotNull { section ->
            if (section.type.isExplicit) {
                seen += section.stationIds
                section
            } else {
                val rest = section.stationIds.filter { it !in seen }
                // Capped by the section's own size, so an empty section gets min 0, keeps nothing
                // and is dropped below.
                val min = minOf(MIN_ADAPTIVE_SIZE, section.stationIds.size)
                val kept = if (rest.size >= min) {
                    rest
                } else {
                    // Refill with already-seen IDs up to the shortfall, then restore the section's
                    // order. E.g. [a,b,c,d] with a,b,c seen keeps [a,b,d].
                    val refill = section.stationIds.filter { it in seen }
                        .take(min - rest.size)
                        .let { (rest + it).distinct() }
                        .let { refillRef -> section.stationIds.filter { refillRef.contains(it) } }
                    refill
                }
                if (kept.isEmpty()) null else section.copy(stationIds = kept).also { seen += kept }
            }
        }
    }

    /** Smallest size a later section keeps unless it would otherwise empty out. */
    const val MIN_ADAPTIVE_SIZE = 3
}
