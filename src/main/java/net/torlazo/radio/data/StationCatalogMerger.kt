/*
 * Merges station lists into one sorted catalogue, collapsing entries that share an id or a
 * normalized stream URL. merge walks every batch in order and keeps two index maps, one by id and
 * one by stream key. On a match it calls prefer, which picks the primary by curation. mergeFrom
 * then fills the primary's missing fields from the other entry and gathers alternate streams
 * through mergeAlternates. Sorting by stationComparator happens once, at the end.
 */
package net.torlazo.radio.data

import net.torlazo.radio.data.model.RadioStation

/**
 * Pure merge/sort helpers for the station catalogue.
 */
object StationCatalogMerger {

    /**
     * Merges several station lists into one catalogue.
     *
     * Precedence: a curated candidate wins over a non-curated existing entry
     * and over another curated entry; otherwise the existing entry is kept.
     * Duplicate-by-id and duplicate-by-stream keys collapse into a single
     * richer entry; alternate stream URLs accumulate on the chosen primary.
     */
    fun merge(vararg batches: List<RadioStation>): List<RadioStation> {
        val result = mutableListOf<RadioStation>()
        // Both maps hold indexes into result, which is only appended to or replaced in place,
        // never shrunk, so stored indexes stay valid.
        val byId = mutableMapOf<String, Int>()
        val streamUrlToEntryIndex = mutableMapOf<String, Int>()

        for (batch in batches) {
            for (station in batch) {
                val existing = byId[station.id]
                    ?: streamUrlToEntryIndex[normalizeStream(station.streamUrl)]

                if (existing == null) {
                    val idx = result.size
                    result += station
                    byId[station.id] = idx
                    streamUrlToEntryIndex[normalizeStream(station.streamUrl)] = idx
                } else {
                    val current = result[existing]
                    val preferred = prefer(current, station)
                    if (preferred != current) {
                        result[existing] = preferred
                        // Re-adding each entry's current id and stream key keeps the replaced
                        // entry's keys too, so a later station with them still collapses here.
                        // This costs a full pass per replacement.
                        result.forEachIndexed { index, item ->
                            byId[item.id] = index
                            streamUrlToEntryIndex[normalizeStream(item.streamUrl)] = index
                        }
                    }
                }
            }
        }

        // The maps track insertion order, not the order of the returned list.
        return result.sortedWith(stationComparator())
    }

    /**
     * The candidate becomes primary only when it is curated, whether the existing entry is curated
     * or not; otherwise the existing entry stays primary. Every branch still merges fields.
     */
    fun prefer(existing: RadioStation, candidate: RadioStation): RadioStation = when {
        candidate.isCurated && !existing.isCurated -> mergeFrom(existing, candidate, candidatePreferred = true)
        existing.isCurated && !candidate.isCurated -> mergeFrom(existing, candidate, candidatePreferred = false)
        candidate.isCurated && existing.isCurated -> mergeFrom(existing, candidate, candidatePreferred = true)
        else -> mergeFrom(existing, candidate, candidatePreferred = false)
    }

    private fun mergeFrom(
        existing: RadioStation,
        other: RadioStation,
        candidatePreferred: Boolean,
    ): RadioStation {
        // The primary's fields win. Each null field is filled from secondary, tags are filled only
        // when the primary's list is empty, and isCurated is true if either entry was curated.
        val primary = if (candidatePreferred) other else existing
        val secondary = if (candidatePreferred) existing else other
        return primary.copy(
            logoUrl = primary.logoUrl ?: secondary.logoUrl,
            homepageUrl = primary.homepageUrl ?: secondary.homepageUrl,
            country = primary.country ?: secondary.country,
            countryCode = primary.countryCode ?: secondary.countryCode,
            language = primary.language ?: secondary.language,
            tags = primary.tags.ifEmpty { secondary.tags },
            codec = primary.codec ?: secondary.codec,
            bitrateKbps = primary.bitrateKbps ?: secondary.bitrateKbps,
            isCurated = primary.isCurated || secondary.isCurated,
            videoStreamUrl = primary.videoStreamUrl ?: secondary.videoStreamUrl,
            posterUrl = primary.posterUrl ?: secondary.posterUrl,
            theme = primary.theme ?: secondary.theme,
            category = primary.category ?: secondary.category,
            alternateStreamUrls = mergeAlternates(primary, secondary),
        )
    }

    private fun mergeAlternates(
        primary: RadioStation,
        secondary: RadioStation,
    ): List<String> {
        val selected = normalizeStream(primary.streamUrl)
        val seen = mutableSetOf(selected)
        val ordered = buildList {
            addAll(primary.alternateStreamUrls)
            add(secondary.streamUrl)
            addAll(secondary.alternateStreamUrls)
        }

        return buildList {
            for (streamUrl in ordered) {
                val trimmed = streamUrl.trim()
                if (trimmed.isEmpty()) continue
                val normalized = normalizeStream(trimmed)
                if (seen.add(normalized)) add(trimmed)
            }
        }
    }

    /**
     * Curated stations sort first (descending on the boolean), then by name ignoring case, then by
     * country code with null as empty, then by id.
     */
    fun stationComparator(): Comparator<RadioStation> =
        compareByDescending<RadioStation> { it.isCurated }
            .thenBy { it.name.lowercase() }
            .thenBy { it.countryCode.orEmpty() }
            .thenBy { it.id }

    fun normalizeStream(url: String): String =
        url.trim().lowercase().trimEnd('/')
}
